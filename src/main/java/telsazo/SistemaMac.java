package telsazo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementação do {@link Sistema} para macOS, usando o utilitário
 * {@code networksetup} e um agente de inicialização do {@code launchd}.
 *
 * <p><b>O truque:</b> no Mac o proxy é configurado <em>por serviço de rede</em>
 * (Ethernet, Wi-Fi...), não de uma vez só. Então o código primeiro descobre as
 * interfaces reais ({@code networksetup -listallnetworkservices}) e aplica o
 * proxy a cada uma delas:
 *
 * <pre>
 * networksetup -setwebproxy "Wi-Fi" 127.0.0.1 PORTA
 * networksetup -setsecurewebproxy "Wi-Fi" 127.0.0.1 PORTA
 * # desligar:
 * networksetup -setwebproxystate "Wi-Fi" off
 * networksetup -setsecurewebproxystate "Wi-Fi" off
 * </pre>
 *
 * <p><b>Trancar o painel:</b> no Mac não existe um interruptor simples para isso;
 * o equivalente seria um perfil de configuração ({@code .mobileconfig}) assinado.
 * Por isso a implementação devolve {@code false}.
 *
 * <p>Já o <b>início automático</b> é simples: um agente do {@code launchd} num
 * arquivo XML (plist) em {@code ~/Library/LaunchAgents}, com esta estrutura:
 *
 * <pre>
 * &lt;plist version="1.0">
 *   &lt;dict>
 *     &lt;key>Label&lt;/key>&lt;string>com.telsazo.guardiao&lt;/string>
 *     &lt;key>ProgramArguments&lt;/key>&lt;array>...&lt;/array>
 *     &lt;key>RunAtLoad&lt;/key>&lt;true/>
 *   &lt;/dict>
 * &lt;/plist>
 * </pre>
 */
public class SistemaMac implements Sistema {

    /** Identificador do agente, no estilo reverso usado pelo launchd. */
    private static final String ETIQUETA = "com.telsazo.guardiao";

    @Override
    public String nome() { return "macOS"; }

    /** Lista as "interfaces de rede" (Wi-Fi, Ethernet...) já limpinhas, sem o aviso de rodapé. */
    private List<String> interfaces() {
        List<String> nomes = new ArrayList<>();
        String saida = Cmd.saida("networksetup", "-listallnetworkservices");
        // No output gives an empty list: ligar and desligar then do nothing, and proxyAtivo
        // returns false.
        if (saida == null) return nomes;
        for (String linha : saida.split("\n")) {
            String s = linha.trim();
            // pula a linha de aviso e serviços desativados (que começam com "*")
            if (s.isEmpty() || s.startsWith("An asterisk") || s.startsWith("*")) continue;
            nomes.add(s);
        }
        return nomes;
    }

    @Override
    public void ligarProxy(int porta) {
        String p = String.valueOf(porta);
        for (String rede : interfaces()) {
            Cmd.rodar("networksetup", "-setwebproxy", rede, "127.0.0.1", p);
            Cmd.rodar("networksetup", "-setsecurewebproxy", rede, "127.0.0.1", p);
            // Replaces the service's bypass list with just these two entries.
            Cmd.rodar("networksetup", "-setproxybypassdomains", rede, "localhost", "127.0.0.1");
        }
    }

    @Override
    public void desligarProxy() {
        for (String rede : interfaces()) {
            // Only turns the proxies off. Host and port stay stored on each service.
            Cmd.rodar("networksetup", "-setwebproxystate", rede, "off");
            Cmd.rodar("networksetup", "-setsecurewebproxystate", rede, "off");
        }
    }

    @Override
    public boolean proxyAtivo(int porta) {
        for (String rede : interfaces()) {
            String d = Cmd.saida("networksetup", "-getwebproxy", rede);
            // One service with the HTTP proxy on at this port is enough. The HTTPS proxy is not
            // checked.
            if (d != null && d.contains("Enabled: Yes") && d.lines().anyMatch(("Port: " + porta)::equals)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean travarPainel(boolean travado) {
        // Sem recurso nativo simples no macOS (exigiria um .mobileconfig assinado).
        // A implementação devolve "não fez nada".
        return false;
    }

    /** O plist do agente para o usuário corrente. */
    private static Path plistDoUsuario() {
        String casa = System.getProperty("user.home", "");
        return Paths.get(casa, "Library", "LaunchAgents", ETIQUETA + ".plist");
    }

    /** O plist para TODOS os usuários. Precisa de sudo para gravar. */
    private static final Path PLIST_DE_TODOS = Paths.get("/Library/LaunchAgents/" + ETIQUETA + ".plist");

    /** Verdadeiro se o agente está instalado para todos os usuários. */
    @Override
    public boolean arranqueParaTodos() { return Files.exists(PLIST_DE_TODOS); }

    @Override
    public boolean arranqueLigado() {
        return arranqueParaTodos() || Files.exists(plistDoUsuario());
    }

    @Override
    public boolean ligarArranque() {
        String progr = Sistema.caminhoDoPrograma();
        if (progr == null) return false;

        // Monta o bloco de argumentos. Se o "programa" é o próprio java, precisamos
        // chamar java -jar telsazo.jar; se é um binário nativo, basta ele.
        StringBuilder args = new StringBuilder();
        // Launched by java, the agent must run "java -jar <origin>". Otherwise the binary alone is
        // the whole argument list.
        if (progr.endsWith("java")) {
            args.append("    <string>").append(progr).append("</string>\n")
                .append("    <string>-jar</string>\n")
                .append("    <string>").append(Config.origemDoCodigo()).append("</string>\n");
        } else {
            args.append("    <string>").append(progr).append("</string>\n");
        }

        // The second %s receives the indented <string> lines built above, each ending in a
        // newline.
        String xml = """
            <?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            <plist version="1.0">
            <dict>
              <key>Label</key>
              <string>%s</string>
              <key>ProgramArguments</key>
              <array>
            %s  </array>
              <key>RunAtLoad</key>
              <true/>
            </dict>
            </plist>
            """.formatted(ETIQUETA, args);

        try {
            Path plist = plistDoUsuario();
            Files.createDirectories(plist.getParent());
            Files.writeString(plist, xml, StandardCharsets.UTF_8);
            // Carrega o agente na hora.
            Cmd.rodar("launchctl", "load", plist.toString());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void desligarArranque() {
        Path plist = plistDoUsuario();
        // Unload runs before the delete because it needs the plist path. Only the user's plist is
        // touched.
        Cmd.rodar("launchctl", "unload", plist.toString());
        try { Files.deleteIfExists(plist); } catch (IOException ignore) {}
    }
}
