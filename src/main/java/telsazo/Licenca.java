package telsazo;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * A ativação: cada computador tem o seu código, e só os 12 números que
 * pertencem a esse código liberam o Telsazo nele.
 */
public final class Licenca {

    private Licenca() {}

    /** O arquivo da licença, ao lado do arquivo de configurações. */
    private static Path arquivo() { return Config.aoLado("telsazo.licenca"); }

    /**
     * O código deste computador, tirado da placa de rede (o endereço físico),
     * em números agrupados: "1234-5678-9012". null se nada der para ler.
     */
    static String codigoDoComputador() {
        byte[] placa = enderecoDaPlaca();
        if (placa == null) return null;
        String n = numeros("telsazo-computador", placa);
        return n.substring(0, 4) + "-" + n.substring(4, 8) + "-" + n.substring(8);
    }

    /** O endereço físico da primeira placa de rede, em ordem de nome (a mesma a cada execução). */
    private static byte[] enderecoDaPlaca() {
        try {
            List<NetworkInterface> placas = NetworkInterface.networkInterfaces()
                    .sorted(Comparator.comparing(NetworkInterface::getName))
                    .collect(Collectors.toList());
            for (NetworkInterface ni : placas) {
                if (ni.isLoopback()) continue;
                byte[] mac = ni.getHardwareAddress();
                if (mac != null && mac.length == 6 && !zerado(mac)) return mac;
            }
        } catch (SocketException ignorada) {
            // sem placas para ler
        }
        return null;
    }

    private static boolean zerado(byte[] b) {
        for (byte x : b) if (x != 0) return false;
        return true;
    }

    /** Os 12 números que liberam este código. */
    private static String chaveDo(String codigo) {
        return numeros("telsazo-chave", codigo.getBytes(StandardCharsets.UTF_8));
    }

    /** 12 números tirados do SHA-256 de um prefixo e dos dados. */
    private static String numeros(String prefixo, byte[] dados) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(prefixo.getBytes(StandardCharsets.UTF_8));
            byte[] d = md.digest(dados);
            long v = 0;
            for (int i = 0; i < 7; i++) v = (v << 8) | (d[i] & 0xFF);
            return String.format("%012d", v % 1_000_000_000_000L);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Confere a chave e grava a licença. Espaços e traços são ignorados.
     * Devolve null se deu certo, senão o texto do erro.
     */
    static String salvar(String chave, String nome) {
        String c = chave == null ? "" : chave.replaceAll("[\\s-]", "");
        if (!c.matches("\\d{12}")) return "A chave tem exatamente 12 números. Confira o que foi digitado.";
        String codigo = codigoDoComputador();
        if (codigo == null) return "Não consegui ler o código deste computador.";
        if (!c.equals(chaveDo(codigo)))
            return "Esta chave não é do código " + codigo + ".\nConfira com quem vendeu o programa.";
        Properties p = new Properties();
        p.setProperty("chave", c);
        p.setProperty("nome", nome == null ? "" : nome.trim());
        String erro = Config.gravar(arquivo(), p);
        return erro == null ? null : "Não consegui gravar a licença em:\n" + arquivo() + "\n\n" + erro;
    }

    /** Verdadeiro só se a licença gravada tem os 12 números deste computador. */
    static boolean ativado() {
        String codigo = codigoDoComputador();
        Properties p = codigo == null ? null : Config.ler(arquivo());
        return p != null && chaveDo(codigo).equals(p.getProperty("chave"));
    }
}
