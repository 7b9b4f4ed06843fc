package telsazo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Ajudantes dos testes de janela: acha componentes, responde os diálogos modais e espera a fila do Swing. */
final class Tela {

    private Tela() {}

    /** O primeiro componente do tipo que passa no filtro, procurando em profundidade. */
    static <T extends Component> T achar(Container raiz, Class<T> tipo, Predicate<T> filtro) {
        for (Component c : raiz.getComponents()) {
            if (tipo.isInstance(c) && filtro.test(tipo.cast(c))) return tipo.cast(c);
            if (c instanceof Container) {
                T t = achar((Container) c, tipo, filtro);
                if (t != null) return t;
            }
        }
        return null;
    }

    static AbstractButton botao(Container raiz, String texto) {
        return achar(raiz, AbstractButton.class, b -> texto.equals(b.getText()));
    }

    /** Clica sem esperar: o clique pode abrir um diálogo modal. */
    static void clicar(AbstractButton b) { SwingUtilities.invokeLater(b::doClick); }

    /** Espera o diálogo que está na tela. */
    static JOptionPane dialogo() throws Exception {
        for (int i = 0; i < 200; i++) {
            esperarSwing();
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JOptionPane p = achar((JDialog) w, JOptionPane.class, x -> true);
                    if (p != null) return p;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nenhum diálogo apareceu");
    }

    /** Preenche o primeiro campo do diálogo (se houver texto), aperta o botão e devolve a mensagem. */
    static Object responder(String texto, int botao) throws Exception {
        JOptionPane p = dialogo();
        SwingUtilities.invokeAndWait(() -> {
            if (texto != null) achar(p, JTextComponent.class, x -> x.isEditable()).setText(texto);
            p.setValue(botao);
        });
        return p.getMessage();
    }

    /** Confirma (OK/Sim), com o texto no campo se houver. */
    static Object responder(String texto) throws Exception { return responder(texto, JOptionPane.OK_OPTION); }

    static void esperarSwing() throws Exception { SwingUtilities.invokeAndWait(() -> {}); }

    static Object campo(Object alvo, String nome) throws Exception {
        Field f = alvo.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        return f.get(alvo);
    }

    /** Chama um método privado sem argumentos na fila do Swing, sem esperar. */
    static void chamar(Object alvo, String nome) throws Exception {
        Method m = alvo.getClass().getDeclaredMethod(nome);
        m.setAccessible(true);
        SwingUtilities.invokeLater(() -> {
            try { m.invoke(alvo); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        });
    }
}
