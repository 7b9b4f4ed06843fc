package telsazo;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URISyntaxException;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * As configurações do Telsazo: a lista de sites, o "abrir já protegido" e a
 * senha do responsável (guardada só como resumo com sal, nunca o texto).
 *
 * <p>Ficam num arquivo na pasta do próprio programa, ao lado do JAR.
 */
public class Config {

    /** Os sites liberados, na ordem da tela. O Telsazo troca a lista inteira. */
    public List<String> sites = new ArrayList<>();
    /** "Abrir já protegido". */
    public boolean iniciarBloqueado;

    private String sal;
    private String resumo;

    /** Lê o arquivo, se houver; sem ele é a primeira execução. */
    public Config() {
        Properties p = ler(arquivo());
        if (p == null) return;
        for (String s : p.getProperty("sites", "").split(",")) {
            if (!s.isBlank()) sites.add(s.trim());
        }
        iniciarBloqueado = Boolean.parseBoolean(p.getProperty("iniciarBloqueado"));
        sal = p.getProperty("senha.sal");
        resumo = p.getProperty("senha.resumo");
    }

    public boolean temSenha() { return resumo != null; }

    public void definirSenha(char[] senha) {
        byte[] s = new byte[16];
        new SecureRandom().nextBytes(s);
        sal = Base64.getEncoder().encodeToString(s);
        resumo = resumir(sal, senha);
    }

    public boolean conferirSenha(char[] senha) {
        if (resumo == null) return false;
        return MessageDigest.isEqual(resumo.getBytes(StandardCharsets.US_ASCII),
                resumir(sal, senha).getBytes(StandardCharsets.US_ASCII));
    }

    /** SHA-256 de sal + senha, em Base64. */
    private static String resumir(String sal, char[] senha) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(Base64.getDecoder().decode(sal));
            md.update(StandardCharsets.UTF_8.encode(CharBuffer.wrap(senha)));
            return Base64.getEncoder().encodeToString(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Grava tudo. Devolve null se deu certo, senão o texto do erro. */
    public String salvar() {
        Properties p = new Properties();
        p.setProperty("sites", String.join(",", sites));
        p.setProperty("iniciarBloqueado", String.valueOf(iniciarBloqueado));
        if (resumo != null) {
            p.setProperty("senha.sal", sal);
            p.setProperty("senha.resumo", resumo);
        }
        return gravar(arquivo(), p);
    }

    /** Lê um arquivo de propriedades; null se ele não existe ou não dá para ler. */
    static Properties ler(Path arq) {
        if (!Files.exists(arq)) return null;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(arq, StandardCharsets.UTF_8)) {
            p.load(r);
            return p;
        } catch (IOException e) {
            return null;
        }
    }

    /** Grava as propriedades. Devolve null se deu certo, senão o texto do erro. */
    static String gravar(Path arq, Properties p) {
        try (Writer w = Files.newBufferedWriter(arq, StandardCharsets.UTF_8)) {
            p.store(w, "Telsazo");
            return null;
        } catch (IOException e) {
            return e.toString();
        }
    }

    /** O arquivo de configurações, na pasta do programa. */
    public Path arquivo() { return aoLado("telsazo.cfg"); }

    /** Um arquivo na pasta do programa (ao lado do JAR ou da pasta de classes). */
    static Path aoLado(String nome) {
        Path origem = origemDoCodigo();
        return origem == null ? Paths.get(nome) : origem.resolveSibling(nome);
    }

    /** O JAR (ou a pasta de classes) de onde o programa roda; null se não der para saber. */
    public static Path origemDoCodigo() {
        try {
            return Paths.get(Config.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException | RuntimeException e) {
            return null;
        }
    }

    /**
     * O que foi digitado no campo de site vira só o nome do host, em minúsculas:
     * sem esquema, caminho, consulta, porta e um "www." na frente. null se não
     * sobrar um nome de host.
     */
    public static String normalizar(String texto) {
        if (texto == null) return null;
        String s = texto.trim().toLowerCase(Locale.ROOT);
        int esquema = s.indexOf("://");
        if (esquema >= 0) s = s.substring(esquema + 3);
        for (char fim : new char[]{'/', '?', '#', ':'}) {
            int i = s.indexOf(fim);
            if (i >= 0) s = s.substring(0, i);
        }
        if (s.startsWith("www.")) s = s.substring(4);
        // Só letras, números e hífen, em partes separadas por ponto (pelo menos um ponto).
        return s.matches("[a-z0-9-]+(\\.[a-z0-9-]+)+") ? s : null;
    }
}
