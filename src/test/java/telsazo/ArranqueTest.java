/*
 * Drives Telsazo.main and the main window end to end, in a fixed order, with a security manager
 * that turns System.exit into a SecurityException so the JVM outlives the program's own shutdown.
 * The first test holds port 8898 as if a copy were already running and checks that main connects
 * to it and opens no window. The second walks the license dialog with a wrong key and then
 * cancels. The third saves a password, turns protection on and closes the window twice, first
 * declining and then confirming. Dialogs are answered from the test thread through the Tela
 * helpers.
 */
package telsazo;

import static org.junit.jupiter.api.Assertions.*;
import static telsazo.Tela.*;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Começo e fim do programa: a trava de uma cópia, a licença pelo main e o fechar.
 * System.exit é barrado aqui, para o teste seguir depois do fim do programa.
 */
@SuppressWarnings("removal")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ArranqueTest {

    @BeforeAll
    static void barrarSaida() {
        System.setSecurityManager(new SecurityManager() {
            // The empty override lets every other permission through, so exit is the only thing
            // this manager refuses.
            @Override public void checkPermission(Permission p) {}
            @Override public void checkExit(int codigo) { throw new SecurityException("saída barrada no teste"); }
        });
    }

    @AfterAll
    static void liberarSaida() throws Exception {
        // The manager is removed before deleting the config file that the third test saved.
        System.setSecurityManager(null);
        Files.deleteIfExists(new Config().arquivo());
    }

    private static boolean algumaJanela() {
        // Only Telsazo frames that are still showing count; hidden or disposed ones do not.
        return Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof Telsazo && f.isShowing());
    }

    /** Vem antes: depois do main que abre, a trava fica presa nesta JVM. */
    @Test @Order(1)
    void segundaCopiaChamaAPrimeiraESai() throws Exception {
        try (ServerSocket primeira = new ServerSocket()) {
            // Binding here makes main find an existing listener on this address and port.
            primeira.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8898));
            // The 5000 ms timeout makes accept throw instead of hanging if main never connects.
            primeira.setSoTimeout(5000);
            Telsazo.main(new String[0]);
            try (Socket chamado = primeira.accept()) {
                assertNotNull(chamado);
            }
        }
        esperarSwing();
        assertFalse(algumaJanela());
    }

    @Test @Order(2)
    void licencaMostraOCodigoRecusaChaveErradaECancelarEncerra() throws Exception {
        String codigo = Licenca.codigoDoComputador();
        Telsazo.main(new String[0]);
        JOptionPane pedido = dialogo();
        JPanel corpo = (JPanel) pedido.getMessage();
        // The panel must show exactly the code that Licenca computes for this machine.
        assertNotNull(achar(corpo, JLabel.class, l -> codigo.equals(l.getText())));
        SwingUtilities.invokeAndWait(() -> botao(corpo, "Copiar").doClick());
        assertEquals(codigo, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        // Twelve zeros pass the length check and reach the key comparison, where they are refused;
        // the refusal is the next dialog, confirmed on the following line, after which a fresh
        // request dialog is expected.
        responder("0000 0000 0000");
        assertTrue(((String) responder(null)).startsWith("Esta chave não é do código " + codigo));
        assertNotSame(pedido, dialogo());
        // Cancel on the request ends the program: no window is left and the license stays
        // inactive.
        responder(null, JOptionPane.CANCEL_OPTION);
        esperarSwing();
        assertFalse(algumaJanela());
        assertFalse(Licenca.ativado());
    }

    @Test @Order(3)
    void fecharProtegidoPedeSenhaEConfirmacao() throws Exception {
        Config c = new Config();
        // A saved password is what makes closing ask for it.
        c.definirSenha("senha1".toCharArray());
        assertNull(c.salvar());
        Telsazo[] janela = new Telsazo[1];
        SwingUtilities.invokeAndWait(() -> {
            janela[0] = Telsazo.paraTeste();
            janela[0].setVisible(true);
        });
        clicar(botao(janela[0].getContentPane(), "Ativar proteção"));
        // The click was queued without waiting because it opens a modal dialog, which is confirmed
        // here.
        responder(null);
        Runnable fechar = () -> janela[0].dispatchEvent(new WindowEvent(janela[0], WindowEvent.WINDOW_CLOSING));

        // invokeLater rather than invokeAndWait, because the close handler opens modal dialogs
        // that would block until answered.
        SwingUtilities.invokeLater(fechar);
        responder("senha1");
        // Answering No keeps the window open and the system proxy still set on PORTA.
        responder(null, JOptionPane.NO_OPTION);
        esperarSwing();
        assertTrue(janela[0].isShowing());
        assertTrue(new SistemaLinux().proxyAtivo(Telsazo.PORTA));

        SwingUtilities.invokeLater(fechar);
        responder("senha1");
        responder(null, JOptionPane.YES_OPTION);
        esperarSwing();
        assertFalse(janela[0].isDisplayable());
        assertFalse(new SistemaLinux().proxyAtivo(Telsazo.PORTA));
        // After Yes nothing listens on PORTA any more, so a plain connect is refused.
        assertThrows(java.net.ConnectException.class, () -> new Socket("127.0.0.1", Telsazo.PORTA).close());
    }
}
