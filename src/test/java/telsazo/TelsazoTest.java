/*
 * These tests drive the Telsazo window end to end through Swing. Before each test a config is
 * saved with a known password and one allowed site, the system proxy is switched off, and a window
 * from paraTeste is opened on the event thread. After each test the window is stopped and
 * disposed, and the config is deleted. Tests click buttons by their label, answer dialogs through
 * the Tela helpers, and check the results in four places: the system proxy state, real HTTP
 * requests to the local proxy port, the log pane text, and the Config read back from disk.
 */
package telsazo;

import static org.junit.jupiter.api.Assertions.*;
import static telsazo.Tela.*;

import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Os trabalhos da janela, atrás da licença: a janela vem de Telsazo.paraTeste(). */
class TelsazoTest {

    /**
     * Password written into the config before every test; every unlock prompt that should succeed
     * is answered with it.
     */
    private static final String SENHA = "senha1";
    /**
     * Separate SistemaLinux the test uses to read and switch off the system proxy, independent of
     * the window's own instance.
     */
    private final SistemaLinux sistema = new SistemaLinux();
    private Telsazo janela;

    @BeforeEach
    void abrir() throws Exception {
        // A failed save here must stop the test before the window opens, so the assertion requires
        // salvar to return null.
        Config c = new Config();
        c.definirSenha(SENHA.toCharArray());
        c.sites = List.of("wikipedia.org");
        assertNull(c.salvar());
        // Starting with the proxy off means every later proxyAtivo result comes only from what the
        // window did.
        sistema.desligarProxy();
        abrirJanela();
    }

    private void abrirJanela() throws Exception {
        // invokeAndWait builds the window on the event thread and guarantees janela is set before
        // the test goes on.
        SwingUtilities.invokeAndWait(() -> {
            janela = Telsazo.paraTeste();
            janela.setVisible(true);
        });
    }

    @AfterEach
    void fechar() throws Exception {
        // Stopping first shuts the local proxy and the system proxy setting before the window goes
        // away.
        chamar(janela, "parar");
        SwingUtilities.invokeAndWait(janela::dispose);
        Path cfg = new Config().arquivo();
        // One test replaces the config file with an empty directory, which Files.delete can
        // remove; deleteIfExists then covers the ordinary file case and the case where nothing is
        // left.
        if (Files.isDirectory(cfg)) Files.delete(cfg);
        Files.deleteIfExists(cfg);
    }

    private AbstractButton botao(String texto) { return Tela.botao(janela.getContentPane(), texto); }

    private String registro() throws Exception {
        // Pending log lines are flushed and the event thread is drained before the pane text is
        // read; otherwise the newest entries could be missing.
        chamar(janela, "escoarFila");
        esperarSwing();
        JTextPane r = achar(janela.getContentPane(), JTextPane.class, x -> true);
        return r.getDocument().getText(0, r.getDocument().getLength());
    }

    private void ativar() throws Exception {
        clicar(botao("Ativar proteção"));
        assertEquals("Agora só os sites da lista abrem neste computador.", responder(null));
    }

    /** Um pedido HTTP pelo proxy do Telsazo; devolve a primeira linha da resposta. */
    private static String pedir(String url) throws Exception {
        try (Socket s = new Socket("127.0.0.1", Telsazo.PORTA)) {
            OutputStream o = s.getOutputStream();
            // An absolute URL in the request line is the form a proxy receives, so the Host value
            // plays no part in the test.
            o.write(("GET " + url + " HTTP/1.1\r\nHost: x\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            o.flush();
            InputStream in = s.getInputStream();
            // readAllBytes returns only when the proxy closes the connection, so each request
            // relies on the proxy answering and hanging up.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).split("\r\n")[0];
        }
    }

    @Test
    void ligarFiltrarEDesligarComSenha() throws Exception {
        ativar();
        assertTrue(sistema.proxyAtivo(Telsazo.PORTA));
        // fora.exemplo is not on the list, so the proxy refuses it itself with 403.
        assertEquals("HTTP/1.1 403 Forbidden", pedir("http://fora.exemplo/"));
        // The log shows localhost is let through, and nothing listens on port 1, so forwarding
        // fails and the proxy answers 502.
        assertEquals("HTTP/1.1 502 Bad Gateway", pedir("http://localhost:1/"));
        String log = registro();
        assertTrue(log.contains("BLOQUEADO  fora.exemplo"), log);
        assertTrue(log.contains("liberado   localhost"), log);

        clicar(botao("Desativar (senha)"));
        // A wrong password must leave the proxy on and write the attempt to the log.
        responder("errada");
        assertEquals("Senha incorreta.", responder(null));
        assertTrue(registro().contains("Senha errada em: Desativar a proteção"));
        assertTrue(sistema.proxyAtivo(Telsazo.PORTA));

        clicar(botao("Desativar (senha)"));
        responder(SENHA);
        esperarSwing();
        assertFalse(sistema.proxyAtivo(Telsazo.PORTA));
        // A refused connection shows that the listening socket itself was closed, not just the
        // system setting.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", Telsazo.PORTA).close());
        assertTrue(botao("Ativar proteção").isEnabled());
    }

    @Test
    void vigiaReligaOProxyDesligadoAMao() throws Exception {
        ativar();
        sistema.desligarProxy();
        // Calling rondar directly runs one watch pass at once instead of waiting for its schedule.
        chamar(janela, "rondar");
        esperarSwing();
        assertTrue(sistema.proxyAtivo(Telsazo.PORTA));
        assertTrue(registro().contains("o Telsazo religou"));
    }

    /** Parar enquanto a ronda já viu a proteção ligada: o proxy do sistema termina desligado. */
    @Test
    void desativarDuranteARondaNaoReligaDepois() throws Exception {
        ativar();
        // With the proxy switched off by hand, the watch pass would want to switch it back on.
        sistema.desligarProxy();
        CountDownLatch conferindo = new CountDownLatch(1);
        Field sys = Telsazo.class.getDeclaredField("sys");
        sys.setAccessible(true);
        // The substitute reports through the latch that the check has begun, then sleeps 500 ms,
        // so parar runs after the watch has read the state but before it acts on it.
        sys.set(janela, new SistemaLinux() {
            @Override public boolean proxyAtivo(int porta) {
                conferindo.countDown();
                try { Thread.sleep(500); } catch (InterruptedException e) { throw new IllegalStateException(e); }
                return super.proxyAtivo(porta);
            }
        });
        Method rondar = Telsazo.class.getDeclaredMethod("rondar");
        rondar.setAccessible(true);
        // rondar runs on its own thread, so parar can be called from the test thread while it is
        // blocked inside proxyAtivo.
        Thread vigia = new Thread(() -> {
            try { rondar.invoke(janela); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        });
        vigia.start();
        conferindo.await();
        chamar(janela, "parar");
        vigia.join();
        esperarSwing();
        assertFalse(sistema.proxyAtivo(Telsazo.PORTA));
    }

    @Test
    void listaDeSitesComSenha() throws Exception {
        ativar();
        // The predicate accepts anything, so this takes the first text field in the window, the
        // only one the test expects.
        JTextField entrada = achar(janela.getContentPane(), JTextField.class, x -> true);
        clicar(botao("Destravar lista"));
        responder(SENHA);
        esperarSwing();
        assertTrue(entrada.isEnabled());

        // Scheme, www, path and case are stripped, so the list gains exemplo.com; the proxy then
        // also allows its subdomain cdn.exemplo.com.
        SwingUtilities.invokeAndWait(() -> entrada.setText("https://www.Exemplo.com/x"));
        clicar(botao("Adicionar"));
        esperarSwing();
        assertEquals(List.of("wikipedia.org", "exemplo.com"), new Config().sites);
        assertTrue(((ProxyServer) campo(janela, "proxy")).permitido("cdn.exemplo.com"));

        SwingUtilities.invokeAndWait(() -> entrada.setText("nao e site"));
        clicar(botao("Adicionar"));
        assertTrue(((String) responder(null)).startsWith("Não entendi esse endereço."));
        SwingUtilities.invokeAndWait(() -> entrada.setText("exemplo.com"));
        clicar(botao("Adicionar"));
        assertEquals("O site exemplo.com já está na lista.", responder(null));

        @SuppressWarnings("unchecked")
        JList<String> lista = achar(janela.getContentPane(), JList.class, x -> true);
        // Selecting both sites would empty the list, so the removal is refused.
        SwingUtilities.invokeAndWait(() -> lista.setSelectionInterval(0, 1));
        clicar(botao("Remover"));
        assertEquals("Deixe pelo menos um site liberado.", responder(null));
        SwingUtilities.invokeAndWait(() -> lista.setSelectedIndex(0));
        clicar(botao("Remover"));
        // The second argument answers the confirmation with yes; the returned text is that
        // dialog's question.
        assertEquals("Tirar da lista: wikipedia.org?", responder(null, JOptionPane.YES_OPTION));
        esperarSwing();
        assertEquals(List.of("exemplo.com"), new Config().sites);
        assertFalse(((ProxyServer) campo(janela, "proxy")).permitido("wikipedia.org"));

        // Locking again disables the entry, and the button label returns to its unlock text.
        clicar(botao("Travar lista"));
        esperarSwing();
        assertFalse(entrada.isEnabled());
        assertNotNull(botao("Destravar lista"));
    }

    @Test
    void trocarSenha() throws Exception {
        // Mismatched new passwords must leave the stored password unchanged.
        clicar(botao("Trocar senha"));
        responder(SENHA);
        responder("nova1");
        responder("nova2");
        assertEquals("As duas senhas são diferentes.", responder(null));
        assertTrue(new Config().conferirSenha(SENHA.toCharArray()));

        clicar(botao("Trocar senha"));
        responder(SENHA);
        responder("nova1");
        responder("nova1");
        assertEquals("Senha trocada.", responder(null));
        Config c = new Config();
        assertTrue(c.conferirSenha("nova1".toCharArray()));
        assertFalse(c.conferirSenha(SENHA.toCharArray()));
    }

    @Test
    void primeiraExecucaoCriaASenha() throws Exception {
        // Disposing the window and deleting the config makes the next window see a first run;
        // criarSenha is then called directly.
        SwingUtilities.invokeAndWait(janela::dispose);
        Files.delete(new Config().arquivo());
        abrirJanela();
        chamar(janela, "criarSenha");
        // Three characters are rejected because the minimum is four, and a mismatch restarts the
        // whole prompt; the final null dismisses the closing message.
        responder("abc");
        assertEquals("Use uma senha de pelo menos 4 caracteres.", responder(null));
        responder("abcd");
        responder("abce");
        assertEquals("As duas senhas são diferentes. Vamos de novo.", responder(null));
        responder("abcd");
        responder("abcd");
        responder(null);
        assertTrue(new Config().conferirSenha("abcd".toCharArray()));
    }

    @Test
    void abrirJaProtegidoPedeSenha() throws Exception {
        JCheckBox caixa = (JCheckBox) botao("Abrir já protegido");
        clicar(caixa);
        // The wrong password is followed by dismissing the error, and the box must stay unchecked.
        responder("errada");
        responder(null);
        esperarSwing();
        assertFalse(caixa.isSelected());

        clicar(caixa);
        responder(SENHA);
        esperarSwing();
        assertTrue(caixa.isSelected());
        assertTrue(new Config().iniciarBloqueado);
    }

    @Test
    void ligarSozinhoInstalaERemoveOAtalho() throws Exception {
        // Shortcut file in the per-user autostart folder that the box is expected to create and
        // delete.
        Path atalho = Path.of(System.getProperty("user.home"), ".config", "autostart", "telsazo.desktop");
        JCheckBox caixa = (JCheckBox) botao("Ligar sozinho quando o computador liga");
        clicar(caixa);
        responder(SENHA);
        // The follow-up yes/no question after the password is answered with no.
        responder(null, JOptionPane.NO_OPTION);
        esperarSwing();
        // The shortcut must launch the program path in quotes with -jar.
        assertTrue(Files.readString(atalho).contains("Exec=\"" + Sistema.caminhoDoPrograma() + "\" -jar \""));
        assertTrue(caixa.isSelected());

        clicar(caixa);
        responder(SENHA);
        esperarSwing();
        assertFalse(Files.exists(atalho));
        assertFalse(caixa.isSelected());
    }

    @Test
    void gravacaoQueFalhaDizOndeEPorque() throws Exception {
        Path cfg = new Config().arquivo();
        Files.delete(cfg);
        // A directory in place of the config file makes every save fail.
        Files.createDirectory(cfg);
        clicar((JCheckBox) botao("Abrir já protegido"));
        responder(SENHA);
        String msg = (String) responder(null);
        assertTrue(msg.startsWith("Não consegui salvar em:\n" + cfg + "\n\nA mudança vale só até fechar"), msg);
        // The change is kept in the in-memory config even though it could not be written.
        assertTrue(((Config) campo(janela, "cfg")).iniciarBloqueado);
    }

    @Test
    void minimizarVaiParaABandejaEOMenuTrazDeVolta() throws Exception {
        // The iconify event is sent straight to the window, so no window manager is needed.
        Runnable minimizar = () -> janela.dispatchEvent(new WindowEvent(janela, WindowEvent.WINDOW_ICONIFIED));
        // Sem bandeja (o Xvfb sozinho não tem), minimizar deixa a janela onde está.
        assertFalse(SystemTray.isSupported());
        SwingUtilities.invokeAndWait(minimizar);
        assertTrue(janela.isVisible());

        // trayer supplies a system tray; support is polled for up to 200 × 50 ms, that is 10 s.
        Process bandeja = new ProcessBuilder("trayer").start();
        try {
            for (int i = 0; i < 200 && !SystemTray.isSupported(); i++) Thread.sleep(50);
            // The tray icon is prepared only now, once a tray exists to hold it.
            chamar(janela, "prepararBandeja");
            SwingUtilities.invokeAndWait(minimizar);
            assertFalse(janela.isVisible());
            // The first menu item of the first tray icon must be the one that reopens the window.
            MenuItem abrir = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu().getItem(0);
            assertEquals("Abrir o Telsazo", abrir.getLabel());
            SwingUtilities.invokeAndWait(() -> abrir.getActionListeners()[0].actionPerformed(
                    new ActionEvent(abrir, ActionEvent.ACTION_PERFORMED, "")));
            assertTrue(janela.isVisible());
        } finally {
            // Icons are removed and trayer is killed, so the next test again finds no tray, as its
            // first assertion requires.
            for (TrayIcon t : SystemTray.getSystemTray().getTrayIcons()) SystemTray.getSystemTray().remove(t);
            bandeja.destroy();
        }
    }
}
