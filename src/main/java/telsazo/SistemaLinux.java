package telsazo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Implementação do {@link Sistema} para Linux (de preferência o GNOME/Ubuntu).
 *
 * <p><b>Proxy</b> — as configurações do GNOME, que ditam o proxy do sistema
 * inteiro e são lidas pelos apps (navegadores, etc.):
 *
 * <pre>
 * gsettings set org.gnome.system.proxy.http host '127.0.0.1'
 * gsettings set org.gnome.system.proxy.http port PORTA
 * gsettings set org.gnome.system.proxy.https host '127.0.0.1'
 * gsettings set org.gnome.system.proxy.https port PORTA
 * gsettings set org.gnome.system.proxy mode 'manual'
 * # desligar:
 * gsettings set org.gnome.system.proxy mode 'none'
 * </pre>
 *
 * <p><b>Trancar o painel</b> — não há recurso equivalente aqui, por isso
 * {@link #travarPainel(boolean)} retorna {@code false}.
 *
 * <p><b>Início automático</b> — um arquivo {@code .desktop} no padrão XDG na
 * pasta {@code ~/.config/autostart}. O GNOME pega e executa na hora do login:
 *
 * <pre>
 * [Desktop Entry]
 * Type=Application
 * Name=Telsazo
 * Exec=/caminho/do/telsazo
 * X-GNOME-Autostart-enabled=true
 * </pre>
 */
public class SistemaLinux implements Sistema {

    private static final String ESQUEMA = "org.gnome.system.proxy";

    @Override
    public String nome() { return "Linux (GNOME)"; }

    @Override
    public void ligarProxy(int porta) {
        String p = String.valueOf(porta);
        Cmd.rodar("gsettings", "set", ESQUEMA + ".http", "host", "127.0.0.1");
        Cmd.rodar("gsettings", "set", ESQUEMA + ".http", "port", p);
        Cmd.rodar("gsettings", "set", ESQUEMA + ".https", "host", "127.0.0.1");
        Cmd.rodar("gsettings", "set", ESQUEMA + ".https", "port", p);
        // Keeps local addresses off the proxy, so local traffic bypasses it.
        Cmd.rodar("gsettings", "set", ESQUEMA, "ignore-hosts", "['localhost', '127.0.0.0/8', '::1']");
        // Mode is switched last, so manual mode only takes effect once host and port are already
        // set.
        Cmd.rodar("gsettings", "set", ESQUEMA, "mode", "manual");
    }

    @Override
    public void desligarProxy() {
        // Only the mode is reset; host and port stay. That is why proxyAtivo checks the mode as
        // well as the port.
        Cmd.rodar("gsettings", "set", ESQUEMA, "mode", "none");
    }

    @Override
    public boolean proxyAtivo(int porta) {
        String modo = Cmd.saida("gsettings", "get", ESQUEMA, "mode");
        String porthttp = Cmd.saida("gsettings", "get", ESQUEMA + ".http", "port");
        // Only the HTTP port is checked. gsettings prints a bare number, trimmed here before the
        // compare.
        return modo != null && modo.contains("manual")
            && porthttp != null && porthttp.trim().equals(String.valueOf(porta));
    }

    @Override
    public boolean travarPainel(boolean travado) {
        // Não há como trancar as Configurações do Sistema por aqui; nada a fazer.
        return false;
    }

    /** Caminho do atalho de autoarranque. */
    private static Path atalhoDoUsuario() {
        // With no user.home, the path becomes relative to the working directory.
        String casa = System.getProperty("user.home", "");
        return Paths.get(casa, ".config", "autostart", "telsazo.desktop");
    }

    /** O mesmo arquivo, mas para todos os usuários. */
    private static final Path ATALHO_DE_TODOS = Paths.get("/etc/xdg/autostart/telsazo.desktop");

    @Override
    public boolean arranqueParaTodos() { return Files.exists(ATALHO_DE_TODOS); }

    @Override
    public boolean arranqueLigado() {
        // Either the system-wide file or the user's own file counts as enabled.
        return arranqueParaTodos() || Files.exists(atalhoDoUsuario());
    }

    @Override
    public boolean ligarArranque() {
        String progr = Sistema.caminhoDoPrograma();
        if (progr == null) return false;
        // Rodando pela JVM, o atalho precisa chamar java -jar com o JAR do programa. Each path is
        // quoted, so a space inside it does not split it into two arguments.
        String comando = (progr.endsWith("java") || progr.endsWith("javaw"))
                ? "\"" + progr + "\" -jar \"" + Config.origemDoCodigo() + "\"" : "\"" + progr + "\"";
        String conteudo =
                """
                [Desktop Entry]
                Type=Application
                Name=Telsazo
                Comment=O guardiao das portas da internet
                Exec=%s
                Terminal=false
                X-GNOME-Autostart-enabled=true
                """.formatted(comando);
        try {
            Path atalho = atalhoDoUsuario();
            Files.createDirectories(atalho.getParent());
            Files.writeString(atalho, conteudo, StandardCharsets.UTF_8);
            // The result of setExecutable is ignored; the file is already written by then.
            atalho.toFile().setExecutable(true);     // alguns gerenciadores exigem a flag
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void desligarArranque() {
        // Only the user's file is removed. A file in /etc/xdg/autostart keeps arranqueLigado true.
        try { Files.deleteIfExists(atalhoDoUsuario()); } catch (IOException ignore) {}
    }
}
