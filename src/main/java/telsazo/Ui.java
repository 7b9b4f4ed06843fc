/*
 * Holds the shared dark-theme look for the program's Swing windows: a fixed color palette, fonts
 * picked once from the first installed family in a preference list, and small custom-painted
 * components (card, button, status badge and header). Each component makes itself non-opaque or
 * turns off the look-and-feel background, then fills its own rounded shape in paintComponent. The
 * three-headed dog mark is drawn by desenharCao in a 56-unit coordinate space scaled to the
 * requested size, with cabeca drawing each head. The header and icone both reuse that drawing, so
 * changing it changes the header and the generated icon together.
 */
package telsazo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Identidade visual compartilhada: cores, tipografia, componentes e o desenho do cão. */
public final class Ui {
    /**
     * The private constructor means the class only serves its static members and nested classes.
     */
    private Ui() {}

    // -------------------------------------------------------------------------
    // Paleta — tema escuro
    // -------------------------------------------------------------------------
    public static final Color FUNDO     = new Color(0x0F1319);
    public static final Color CARTAO    = new Color(0x171D26);
    public static final Color BORDA     = new Color(0x25303E);
    public static final Color CAMPO     = new Color(0x111721);
    public static final Color TEXTO     = new Color(0xE9EEF6);
    public static final Color SUAVE     = new Color(0x90A4BD);
    public static final Color FRACO     = new Color(0x5B6E88);
    public static final Color VERDE     = new Color(0x2FA15C);
    public static final Color VERMELHO  = new Color(0xC04747);
    public static final Color AZUL      = new Color(0x3D6EA8);
    public static final Color CINZA     = new Color(0x3B4453);

    // -------------------------------------------------------------------------
    // Tipografia
    // -------------------------------------------------------------------------
    private static final String FAMILIA = primeiraQueExiste(
            "Segoe UI", "SF Pro Text", "Helvetica Neue", "Cantarell", "Ubuntu", "DejaVu Sans", "SansSerif");

    /**
     * Both family names are resolved once, during class initialization. The last entry of each
     * list is a Java logical font name, so the fallback still names a usable family.
     */
    private static final String MONO = primeiraQueExiste(
            "Consolas", "Menlo", "DejaVu Sans Mono", "Liberation Mono", "Ubuntu Mono", "Monospaced");

    /**
     * Returns the first candidate whose exact family name is in the local font list. If none
     * match, or the font query throws a runtime exception (for example without a display), it
     * returns the last candidate, so callers must pass at least one.
     */
    private static String primeiraQueExiste(String... candidatas) {
        try {
            Set<String> disponiveis = new HashSet<>(Arrays.asList(
                    GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
            for (String c : candidatas) {
                if (disponiveis.contains(c)) return c;
            }
        } catch (RuntimeException ignorada) {
            // sem lista de fontes; usa a última candidata
        }
        return candidatas[candidatas.length - 1];
    }

    /**
     * Font takes (name, style, size), which is why the arguments appear in a different order from
     * this method's parameters.
     */
    public static Font fonte(int tamanho, int estilo) { return new Font(FAMILIA, estilo, tamanho); }
    public static Font mono(int tamanho)              { return new Font(MONO, Font.PLAIN, tamanho); }

    public static JLabel texto(String s, int tamanho, int estilo, Color cor) {
        JLabel lb = new JLabel(s);
        lb.setFont(fonte(tamanho, estilo));
        lb.setForeground(cor);
        return lb;
    }

    // -------------------------------------------------------------------------
    // Componentes
    // -------------------------------------------------------------------------

    /** Cartão com borda arredondada e padding. */
    public static class Cartao extends JPanel {
        public Cartao() {
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        }
        /**
         * The work is done on a copy of the Graphics, so the antialias hint does not leak to child
         * components. The outline is inset by half a pixel so the 1-pixel stroke stays inside the
         * bounds. Because the panel is non-opaque, super.paintComponent does not paint over the
         * rounded fill.
         */
        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(CARTAO);
            g.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 16, 16));
            g.setColor(BORDA);
            g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1, getHeight() - 1, 16, 16));
            g.dispose();
            super.paintComponent(g0);
        }
    }

    /** Botão com cor sólida e leve brilho ao passar o mouse. */
    public static class Botao extends JButton {
        private final Color cor;
        /**
         * sobre is the hover flag that the mouse listener sets, and paintComponent reads it to
         * pick the lighter color.
         */
        private boolean sobre;

        public Botao(String rotulo, Color cor) {
            super(rotulo);
            this.cor = cor;
            setFont(fonte(13, Font.BOLD));
            setForeground(Color.WHITE);
            // With content fill and border painting off, the rounded fill in paintComponent is the
            // only background the button gets.
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            setBorder(BorderFactory.createEmptyBorder(11, 20, 11, 20));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { sobre = true;  repaint(); }
                @Override public void mouseExited (MouseEvent e) { sobre = false; repaint(); }
            });
        }
        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // A disabled button always uses the fixed dark gray, whatever its color. Hovering uses
            // cor.brighter().
            g.setColor(!isEnabled() ? new Color(0x2B3442) : (sobre ? cor.brighter() : cor));
            g.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 12, 12));
            g.dispose();
            // The foreground is reset on every paint, before super draws the label, so the text
            // color follows the enabled state without a separate listener.
            setForeground(isEnabled() ? Color.WHITE : FRACO);
            super.paintComponent(g0);
        }
    }

    /** Selo de status com bolinha colorida. */
    public static class Selo extends JPanel {
        private String rotulo = "";
        /**
         * The badge shows an empty green state until mostrar supplies a label and color.
         */
        private Color cor = VERDE;
        public Selo() {
            setOpaque(false);
            setPreferredSize(new Dimension(10, 62));
        }
        public void mostrar(String rotulo, Color cor) { this.rotulo = rotulo; this.cor = cor; repaint(); }
        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The background uses the same hue at alpha 38 of 255 to give a faint tint. With a
            // height of 62, the 12-pixel dot spans y 25 to 37 and the text baseline is at 37.
            g.setColor(new Color(cor.getRed(), cor.getGreen(), cor.getBlue(), 38));
            g.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 14, 14));
            g.setColor(cor);
            g.fill(new Ellipse2D.Float(20, getHeight() / 2f - 6, 12, 12));
            g.setFont(fonte(17, Font.BOLD));
            g.drawString(rotulo, 44, getHeight() / 2f + 6);
            g.dispose();
        }
    }

    /** Cabeçalho da janela: cão estilizado, título e tagline. */
    public static class Cabecalho extends JPanel {
        public Cabecalho() {
            setOpaque(false);
            setPreferredSize(new Dimension(10, 92));
        }
        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The gradient runs diagonally from the top-left corner to the bottom-right corner.
            g.setPaint(new GradientPaint(0, 0, new Color(0x18202C), getWidth(), getHeight(), new Color(0x101720)));
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(BORDA);
            g.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);

            // At size 56, the dog drawn at (26,18) ends at x 82 and y 74, which leaves room before
            // the title at x 100. Undoing the translation keeps the text coordinates relative to
            // the panel.
            g.translate(26, 18);
            desenharCao(g, 56, new Color(0x6EA8DC));
            g.translate(-26, -18);

            g.setColor(TEXTO);
            g.setFont(fonte(26, Font.BOLD));
            g.drawString("TELSAZO", 100, 46);
            g.setColor(SUAVE);
            g.setFont(fonte(12, Font.PLAIN));
            g.drawString("O guardião das portas da internet", 102, 66);
            g.dispose();
        }
    }

    /** Cão usado como marca: escudo com três cabeças. */
    public static void desenharCao(Graphics2D g, int tamanho, Color cor) {
        // escala maps the base-56 coordinates onto the requested size: 56 gives 1.0 and 28 gives
        // 0.5. The 2.4 stroke width scales along with the shape.
        double escala = tamanho / 56.0;
        // Scaling a copy keeps the caller's Graphics unchanged. Cabecalho depends on this, because
        // it keeps drawing text after this call.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.scale(escala, escala);

        // contorno do escudo (coordenadas em base 56)
        Path2D escudo = new Path2D.Double();
        // The outline starts at the top center (28,2), curves out to the left shoulder (4,9), runs
        // down to the point at (28,54), goes up to the right shoulder (52,9) and returns to the
        // start.
        escudo.moveTo(28, 2);
        escudo.curveTo(18, 8, 8, 9, 4, 9);
        escudo.curveTo(4, 32, 12, 46, 28, 54);
        escudo.curveTo(44, 46, 52, 32, 52, 9);
        escudo.curveTo(48, 9, 38, 8, 28, 2);
        escudo.closePath();

        // The shield is filled with the same hue at alpha 45, then outlined in the solid color.
        g2.setColor(new Color(cor.getRed(), cor.getGreen(), cor.getBlue(), 45));
        g2.fill(escudo);
        g2.setColor(cor);
        g2.setStroke(new BasicStroke(2.4f));
        g2.draw(escudo);

        // três cabeças — duas laterais + central
        cabeca(g2, cor, 15, 30, 7);
        cabeca(g2, cor, 41, 30, 7);
        // The central head is larger and higher, and it is drawn last so it overlaps the inner
        // edges of the two side heads.
        cabeca(g2, cor, 28, 25, 9);

        g2.dispose();
    }

    /**
     * Every point is relative to the center and radius. The two ear triangles share one path and
     * are filled in a single call.
     */
    private static void cabeca(Graphics2D g2, Color cor, double cx, double cy, double r) {
        g2.setColor(cor);
        Path2D orelhas = new Path2D.Double(); // orelhas espetadas, ligadas à cabeça
        orelhas.moveTo(cx - r * .85, cy - r * .55); orelhas.lineTo(cx - r * 1.15, cy - r * 1.85); orelhas.lineTo(cx - r * .15, cy - r * 1.0); orelhas.closePath();
        orelhas.moveTo(cx + r * .85, cy - r * .55); orelhas.lineTo(cx + r * 1.15, cy - r * 1.85); orelhas.lineTo(cx + r * .15, cy - r * 1.0); orelhas.closePath();
        g2.fill(orelhas);
        g2.fill(new Ellipse2D.Double(cx - r, cy - r, r * 2, r * 2));
        g2.setColor(FUNDO);                                  // olhos vazados, na cor do fundo
        // Eyes and snout are filled with FUNDO, so they look cut out only on a dark background.
        // For example, with r 9 the eye diameter o is 2.52.
        double o = r * 0.28;
        g2.fill(new Ellipse2D.Double(cx - r * .45 - o / 2, cy - r * .2, o, o));
        g2.fill(new Ellipse2D.Double(cx + r * .45 - o / 2, cy - r * .2, o, o));
        g2.fill(new Ellipse2D.Double(cx - o * .6, cy + r * .35, o * 1.2, o * .9)); // focinho
    }

    /** Gera um ícone quadrado a partir do cão. */
    public static BufferedImage icone(int tamanho) {
        // ARGB leaves the pixels outside the shield transparent. The shield spans x 4 to 52 and y
        // 2 to 54 in base units, so it fits inside the square without any offset.
        BufferedImage img = new BufferedImage(tamanho, tamanho, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        desenharCao(g, tamanho, new Color(0x6EA8DC));
        g.dispose();
        return img;
    }
}
