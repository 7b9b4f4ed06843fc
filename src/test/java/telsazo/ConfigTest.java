/*
 * Exercises Config against the real file beside the code source, so every test deletes it
 * afterwards, including the directory one test puts in its place. Covers host normalization, the
 * empty first-run state, a full save-and-reload round trip and a failed write.
 */
package telsazo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigTest {

    /**
     * This is the same path every new Config() reads and salvar writes.
     */
    private final Path arquivo = new Config().arquivo();

    @AfterEach
    void limpar() throws Exception {
        // The directory created by the write-failure test is removed first; an ordinary file is
        // removed on the next line.
        if (Files.isDirectory(arquivo)) Files.delete(arquivo);
        Files.deleteIfExists(arquivo);
    }

    @Test
    void normalizarDeixaSoONomeDoHost() {
        assertEquals("wikipedia.org", Config.normalizar("  https://WWW.Wikipedia.org/wiki/Brasil "));
        assertEquals("exemplo.com", Config.normalizar("exemplo.com:8080"));
        assertEquals("cdn.exemplo.com.br", Config.normalizar("http://cdn.exemplo.com.br?q=1"));
        assertEquals("www.exemplo.com", Config.normalizar("www.www.exemplo.com"));
    }

    @Test
    void normalizarRecusaOQueNaoEHost() {
        assertNull(Config.normalizar(null));
        assertNull(Config.normalizar(""));
        assertNull(Config.normalizar("   "));
        assertNull(Config.normalizar("exem plo.com"));
        assertNull(Config.normalizar("exem_plo!.com"));
        // A name with no dot fails the pattern, which needs at least two dot-separated parts.
        assertNull(Config.normalizar("wikipedia"));
        // After the scheme is cut nothing remains, and the empty string fails the pattern.
        assertNull(Config.normalizar("https://"));
    }

    @Test
    void primeiraExecucaoNaoTemSenha() {
        Config c = new Config();
        assertFalse(c.temSenha());
        assertFalse(c.conferirSenha("qualquer".toCharArray()));
        assertTrue(c.sites.isEmpty());
        assertFalse(c.iniciarBloqueado);
    }

    @Test
    void gravarELerDeNovoGuardaTudoMenosOTextoDaSenha() throws Exception {
        Config c = new Config();
        c.sites = List.of("wikipedia.org", "exemplo.com");
        c.iniciarBloqueado = true;
        c.definirSenha("segredo-forte".toCharArray());
        assertNull(c.salvar());

        Config lida = new Config();
        assertEquals(List.of("wikipedia.org", "exemplo.com"), lida.sites);
        assertTrue(lida.iniciarBloqueado);
        assertTrue(lida.temSenha());
        assertTrue(lida.conferirSenha("segredo-forte".toCharArray()));
        assertFalse(lida.conferirSenha("segredo-fraco".toCharArray()));
        // The file holds only the salt and the Base64 digest, never the typed password.
        assertFalse(Files.readString(arquivo).contains("segredo"));
    }

    @Test
    void gravarOndeNaoDaDevolveOErro() throws Exception {
        // A directory at the file's path makes the writer fail, so salvar returns the error text
        // instead of null.
        Files.createDirectory(arquivo);
        assertNotNull(new Config().salvar());
    }
}
