/*
 * Checks that Cmd reports the exit code or standard output, and a failure value when the program
 * is missing, using sh.
 */
package telsazo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CmdTest {

    @Test
    void rodarDevolveOCodigoDeSaida() {
        assertEquals(0, Cmd.rodar("sh", "-c", "echo oi"));
        assertEquals(3, Cmd.rodar("sh", "-c", "exit 3"));
        // A missing program takes the IOException path and gives -1.
        assertNotEquals(0, Cmd.rodar("programa-que-nao-existe"));
    }

    @Test
    void saidaSoQuandoDeuCerto() {
        assertEquals("oi\n", Cmd.saida("sh", "-c", "echo oi"));
        assertNull(Cmd.saida("sh", "-c", "echo oi; exit 1"));
        assertNull(Cmd.saida("programa-que-nao-existe"));
    }
}
