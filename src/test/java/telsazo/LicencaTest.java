package telsazo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Só recusas: nenhuma chave válida é calculada fora da Licenca. */
class LicencaTest {

    private final Path arquivo = Config.aoLado("telsazo.licenca");

    @AfterEach
    void limpar() throws Exception { Files.deleteIfExists(arquivo); }

    @Test
    void codigoEOMesmoACadaVezEmGrupos() {
        String codigo = Licenca.codigoDoComputador();
        assertTrue(codigo.matches("\\d{4}-\\d{4}-\\d{4}"), codigo);
        assertEquals(codigo, Licenca.codigoDoComputador());
    }

    @Test
    void chaveErradaERecusadaENadaEGravado() {
        String tamanho = Licenca.salvar("1234-5678", "Escola");
        assertNotNull(tamanho);
        assertEquals(tamanho, Licenca.salvar("abcd-efgh-ijkl", null));
        assertEquals(tamanho, Licenca.salvar("1234567890123", null));
        // Espaços e traços não contam: estes 12 números passam do tamanho e caem na conferência.
        String outra = Licenca.salvar(" 0000-0000 0000 ", "Escola");
        assertNotNull(outra);
        assertNotEquals(tamanho, outra);
        assertFalse(Files.exists(arquivo));
        assertFalse(Licenca.ativado());
    }
}
