package telsazo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Roda os programas do sistema operacional (gsettings, reg, networksetup...) para os Sistema. */
public final class Cmd {

    private Cmd() {}

    /** Roda e espera; devolve o código de saída. A saída do programa é jogada fora. */
    static int rodar(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            return p.waitFor();
        } catch (IOException e) {
            // Programa que nem existe aqui (reg no Linux, launchctl fora do Mac): só falhou.
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /** A saída padrão do programa, se ele terminou com 0; senão, ou se nem abriu, null. */
    static String saida(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            String texto = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return p.waitFor() == 0 ? texto : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Lê um valor do registrador; null se não existir. */
    static String lerRegistro(String chave, String valor) {
        // Null output means the query failed or the value is missing.
        String saida = Cmd.saida("reg", "query", chave, "/v", valor);
        if (saida == null) return null;
        for (String linha : saida.split("\n")) {
            linha = linha.trim();
            if (linha.startsWith(valor)) {
                String[] partes = linha.split("\\s+", 3);
                return partes.length == 3 ? partes[2].trim() : "";
            }
        }
        return null;
    }
}
