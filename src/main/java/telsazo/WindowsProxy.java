package telsazo;

/** Controla o proxy do sistema no Windows. */
public final class WindowsProxy {
    private static final String CHAVE =
            "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
    /** Política do usuário que TRAVA o proxy nas Opções da Internet. */
    private static final String POLITICA =
            "HKCU\\Software\\Policies\\Microsoft\\Internet Explorer\\Control Panel";

    private WindowsProxy() {}

    /** Liga o proxy do sistema na porta informada. */
    public static void ligar(int porta) {
        // Uses the same values as enabling through SistemaWindows: loopback at the given port,
        // with "<local>" bypassed.
        rodar("reg", "add", CHAVE, "/v", "ProxyEnable",  "/t", "REG_DWORD", "/d", "1", "/f");
        rodar("reg", "add", CHAVE, "/v", "ProxyServer",  "/t", "REG_SZ",    "/d", "127.0.0.1:" + porta, "/f");
        rodar("reg", "add", CHAVE, "/v", "ProxyOverride","/t", "REG_SZ",    "/d", "<local>", "/f");
        // Without the notification, running programs keep the old setting.
        avisarWindows();
    }

    /** Desliga o proxy do sistema. */
    public static void desligar() {
        rodar("reg", "add", CHAVE, "/v", "ProxyEnable", "/t", "REG_DWORD", "/d", "0", "/f");
        avisarWindows();
    }

    /** true se o proxy do sistema já está apontando para o Telsazo. */
    public static boolean estaAtivo(int porta) {
        String enable = Cmd.lerRegistro(CHAVE, "ProxyEnable");
        String server = Cmd.lerRegistro(CHAVE, "ProxyServer");
        // ProxyEnable is read as hex text such as 0x1; ProxyServer must be exactly the value that
        // ligar writes.
        return enable != null && enable.endsWith("1")
                && ("127.0.0.1:" + porta).equals(server);
    }

    /**
     * Trava (true) ou destrava (false) a configuração de proxy nas Opções da Internet.
     * Retorna true se a operação foi aplicada.
     */
    public static boolean travarPainel(boolean travar) {
        if (travar) {
            // Success depends only on reg exiting with 0.
            return rodar("reg", "add", POLITICA, "/v", "Proxy", "/t", "REG_DWORD", "/d", "1", "/f") == 0;
        }
        rodar("reg", "delete", POLITICA, "/v", "Proxy", "/f"); // erro = já estava limpo, ok
        return true;
    }

    /** Avisa o Windows para reler o proxy imediatamente (sem reiniciar nada). */
    private static void avisarWindows() {
        rodar("powershell.exe", "-NoProfile", "-WindowStyle", "Hidden", "-Command",
                "Add-Type -MemberDefinition '[DllImport(\"wininet.dll\", SetLastError=true)]public static extern bool InternetSetOption(IntPtr h,int o,IntPtr b,int l);' -Name Wi -Namespace Telsazo;"
                + "[Telsazo.Wi]::InternetSetOption([IntPtr]::Zero,39,[IntPtr]::Zero,0);"
                + "[Telsazo.Wi]::InternetSetOption([IntPtr]::Zero,37,[IntPtr]::Zero,0)");
    }

    /**
     * Returns the exit code of Cmd.rodar; the callers treat 0 as success.
     */
    private static int rodar(String... cmd) {
        return Cmd.rodar(cmd);
    }
}
