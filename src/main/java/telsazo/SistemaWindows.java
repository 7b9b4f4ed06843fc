package telsazo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Implementação para o Windows (proxy do usuário + política no registrador). */
public class SistemaWindows implements Sistema {

    private static final String INTERNET =
            "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
    private static final String POLITICA =
            "HKCU\\Software\\Policies\\Microsoft\\Internet Explorer\\Control Panel";
    private static final String RUN =
            "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";

    private static final String NOME = "Telsazo";

    @Override public String nome() { return "Windows"; }

    @Override public void ligarProxy(int porta) {
        Cmd.rodar("reg", "add", INTERNET, "/v", "ProxyEnable",  "/t", "REG_DWORD", "/d", "1", "/f");
        Cmd.rodar("reg", "add", INTERNET, "/v", "ProxyServer",  "/t", "REG_SZ",    "/d", "127.0.0.1:" + porta, "/f");
        // The value "<local>" lets local names bypass the proxy.
        Cmd.rodar("reg", "add", INTERNET, "/v", "ProxyOverride","/t", "REG_SZ",    "/d", "<local>", "/f");
        // Registry writes alone are not picked up by programs that are already running, so they
        // are notified right after.
        avisarWindows();
    }

    @Override public void desligarProxy() {
        Cmd.rodar("reg", "add", INTERNET, "/v", "ProxyEnable", "/t", "REG_DWORD", "/d", "0", "/f");
        avisarWindows();
    }

    @Override public boolean proxyAtivo(int porta) {
        String enable = Cmd.lerRegistro(INTERNET, "ProxyEnable");
        String server = Cmd.lerRegistro(INTERNET, "ProxyServer");
        // reg query prints a DWORD in hex, such as 0x1, which is why the check uses endsWith. The
        // ProxyServer value must be exactly the one ligarProxy writes.
        return enable != null && enable.endsWith("1")
                && ("127.0.0.1:" + porta).equals(server);
    }

    @Override public boolean travarPainel(boolean travar) {
        if (travar) {
            return Cmd.rodar("reg", "add", POLITICA, "/v", "Proxy", "/t", "REG_DWORD", "/d", "1", "/f") == 0;
        }
        // Destravar remove a política
        Cmd.rodar("reg", "delete", POLITICA, "/v", "Proxy", "/f");
        return true;
    }

    private void avisarWindows() {
        // Faz a mudança valer na hora, sem precisar reiniciar
        Cmd.rodar("powershell.exe", "-NoProfile", "-WindowStyle", "Hidden", "-Command",
                "Add-Type -MemberDefinition '[DllImport(\"wininet.dll\", SetLastError=true)]public static extern bool InternetSetOption(IntPtr h,int o,IntPtr b,int l);' -Name Wi -Namespace Telsazo;"
                        + "[Telsazo.Wi]::InternetSetOption([IntPtr]::Zero,39,[IntPtr]::Zero,0);"
                        + "[Telsazo.Wi]::InternetSetOption([IntPtr]::Zero,37,[IntPtr]::Zero,0)");
    }

    // ---------------------------------------------------------------------
    // Iniciar com o sistema
    // ---------------------------------------------------------------------

    @Override public boolean arranqueParaTodos() {
        // If ProgramData is not set, the shortcut cannot be looked up, so the answer is false.
        String programData = System.getenv("ProgramData");
        return programData != null
                && Files.exists(Paths.get(programData, "Microsoft", "Windows", "Start Menu",
                                "Programs", "StartUp", "Telsazo.lnk"));
    }

    @Override public boolean arranqueLigado() {
        // Startup is on if either the all-users shortcut or this user's Run value exists.
        return arranqueParaTodos() || Cmd.lerRegistro(RUN, NOME) != null;
    }

    @Override public boolean ligarArranque() {
        String alvo = alvo();
        // If no target can be built, nothing is written and false is returned.
        return alvo != null && Cmd.rodar("reg", "add", RUN, "/v", NOME, "/t", "REG_SZ", "/d", alvo, "/f") == 0;
    }

    @Override public void desligarArranque() {
        Cmd.rodar("reg", "delete", RUN, "/v", NOME, "/f");
    }

    /** Decide o que o Windows deve abrir ao iniciar. Prefere javaw (sem terminal). */
    private String alvo() {
        String programa = Sistema.caminhoDoPrograma();
        if (programa == null) return null;
        String minusculo = programa.toLowerCase();
        if (minusculo.endsWith("java.exe") || minusculo.endsWith("javaw.exe")) {
            // Numa montagem com o Java: javaw abre sem terminal.
            Path jar = Config.origemDoCodigo();
            // Only a .jar can be launched by the batch file; any other origin gives null.
            if (jar == null || !jar.toString().toLowerCase().endsWith(".jar")) return null;
            Path bat = jar.resolveSibling("iniciar-telsazo.bat");
            try {
                // The empty "" after start is the window title, so the quoted program path is not
                // taken as the title. A case-insensitive replace turns ...\bin\java.exe into
                // ...\bin\javaw.exe, and javaw.exe is left unchanged.
                Files.writeString(bat, "@echo off\r\n"
                        + "start \"\" \"" + programa.replaceAll("(?i)java\\.exe$", "javaw.exe") + "\" -jar \"" + jar + "\"\r\n",
                        StandardCharsets.ISO_8859_1);
            } catch (IOException e) {
                // If the file cannot be written, no startup entry is created.
                return null;
            }
            return aspas(bat.toString());
        }
        return aspas(programa); // montagem nativa: já é o .exe
    }

    private static String aspas(String texto) {
        /* Remove aspas do texto e o envolve em aspas escapadas para o valor do reg. */
        return "\\\"" + texto.replace("\"", "") + "\\\"";
    }
}
