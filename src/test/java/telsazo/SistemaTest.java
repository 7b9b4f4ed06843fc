/*
 * Runs each Sistema implementation through the same proxy and autostart steps, using whichever
 * gsettings, reg or networksetup the PATH finds, with autostart files written under user.home. The
 * shared helper checks that the proxy is reported only for the port that was set, then that the
 * autostart entry, a file or a registry value, contains the launch command. Nested classes add
 * platform checks, and the last test changes os.name to see which implementation doComputador
 * picks.
 */
package telsazo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** Cada plataforma pelo gsettings de verdade ou pelos substitutos em stubs/ (primeiro no PATH). */
class SistemaTest {

    /**
     * Read once; every autostart path below is built from this folder.
     */
    private static final String CASA = System.getProperty("user.home");

    /** A casa dos testes (target/casa) ainda não existe num checkout limpo. */
    @BeforeAll
    static void criarCasa() throws Exception { Files.createDirectories(Path.of(CASA)); }

    /** Os passos comuns: proxy ligado só nesta porta, depois desligado; arranque ligado e desligado. */
    private static void proxyEArranque(Sistema s, Path entrada, String comando) throws Exception {
        s.ligarProxy(8899);
        assertTrue(s.proxyAtivo(8899));
        // A different port must read as inactive, so proxyAtivo checks the port, not only that a
        // proxy is on.
        assertFalse(s.proxyAtivo(8900));
        s.desligarProxy();
        assertFalse(s.proxyAtivo(8899));

        assertTrue(s.ligarArranque());
        assertTrue(s.arranqueLigado());
        // A null path means Windows, where the entry is read from the Run key through reg.
        String texto = entrada == null ? Cmd.lerRegistro(
                "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run", "Telsazo") : Files.readString(entrada);
        assertTrue(texto.contains(comando), texto);
        s.desligarArranque();
        assertFalse(s.arranqueLigado());
    }

    @Nested
    class Linux {
        @Test
        void proxyPeloGsettingsEAtalhoDesktop() throws Exception {
            proxyEArranque(new SistemaLinux(), Path.of(CASA, ".config", "autostart", "telsazo.desktop"),
                    "Exec=\"" + Sistema.caminhoDoPrograma() + "\" -jar \"" + Config.origemDoCodigo() + "\"");
            // On Linux travarPainel reports false.
            assertFalse(new SistemaLinux().travarPainel(true));
        }
    }

    @Nested
    class Windows {
        private static final String POLITICA =
                "HKCU\\Software\\Policies\\Microsoft\\Internet Explorer\\Control Panel";

        @Test
        void proxyERunNoRegistro() throws Exception {
            // The expected text carries escaped quotes around the Java path, as the registry value
            // is read back.
            proxyEArranque(new SistemaWindows(), null, "\\\"" + Sistema.caminhoDoPrograma() + "\\\"");
        }

        @Test
        void travarPainelGravaEApagaAPolitica() {
            SistemaWindows s = new SistemaWindows();
            assertTrue(s.travarPainel(true));
            // "0x1" is how reg query prints the DWORD that travarPainel(true) wrote.
            assertEquals("0x1", Cmd.lerRegistro(POLITICA, "Proxy"));
            assertTrue(s.travarPainel(false));
            // Unlocking deletes the value, so the lookup finds nothing.
            assertNull(Cmd.lerRegistro(POLITICA, "Proxy"));
        }
    }

    @Nested
    class Mac {
        @Test
        void proxyPorServicoEAgenteDoLaunchd() throws Exception {
            String java = Sistema.caminhoDoPrograma();
            proxyEArranque(new SistemaMac(), Path.of(CASA, "Library", "LaunchAgents", "com.telsazo.guardiao.plist"),
                    "<string>" + java + "</string>\n    <string>-jar</string>\n    <string>" + Config.origemDoCodigo());
        }

        @Test
        void servicoDesativadoFicaComoEstava() {
            new SistemaMac().ligarProxy(8899);
            assertTrue(Cmd.saida("networksetup", "-getwebproxy", "Wi-Fi").contains("Enabled: Yes"));
            // A disabled service is expected to still report not enabled after ligarProxy.
            assertTrue(Cmd.saida("networksetup", "-getwebproxy", "Bluetooth PAN").contains("Enabled: No"));
            new SistemaMac().desligarProxy();
        }
    }

    @Test
    void doComputadorEscolhePeloNomeDoSistema() {
        // The real os.name is saved and restored in finally so later tests see it unchanged.
        String antes = System.getProperty("os.name");
        try {
            System.setProperty("os.name", "Windows 11");
            assertInstanceOf(SistemaWindows.class, Sistema.doComputador());
            System.setProperty("os.name", "Mac OS X");
            assertInstanceOf(SistemaMac.class, Sistema.doComputador());
            System.setProperty("os.name", "Linux");
            assertInstanceOf(SistemaLinux.class, Sistema.doComputador());
        } finally {
            System.setProperty("os.name", antes);
        }
    }
}
