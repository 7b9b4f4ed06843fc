package telsazo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * O porteiro. Toda a mágica começa aqui: um servidor proxy HTTP que escuta só no
 * endereço do próprio computador (127.0.0.1). Cada pedido de internet ou é deixado
 * passar, ou é barrado na porta — e a decisão é só uma (veja {@link #permitido}).
 *
 * <h3>Como funciona</h3>
 * <ul>
 *   <li>Um navegador é configurado para falar com este proxy para HTTP e HTTPS.</li>
 *   <li>Para sites <b>HTTP comum</b>, o navegador manda algo como
 *       {@code GET http://host/caminho HTTP/1.1}; lemos a URL completa,
 *       conferimos a lista de sites e reenviamos a conversa ao destino, com a linha
 *       de pedido reescrita (só o caminho, sem o domínio). É um proxy de
 *       <em>encaminhamento</em> de verdade.</li>
 *   <li>Para <b>HTTPS</b>, o navegador abre um túnel com {@code CONNECT host:443}.
 *       Lemos o nome do {@code host} ali, e só se estiver liberado devolvemos
 *       "200 Connection Established" e passamos os bytes do TLS adiante, sem olhar
 *       o conteúdo.</li>
 *   <li>Sites barrados recebem um "403" com uma página amigável.</li>
 * </ul>
 *
 * <p>Decide por <b>nome de host</b>: {@code exemplo.com} libera tudo sob ele
 * ({@code exemplo.com}, {@code www.exemplo.com}, {@code cdn.exemplo.com}). Domínios
 * de terceiros que não estejam na lista ficam fora.
 */
public class ProxyServer implements Runnable {

    /** Conta cada acesso ao registro de atividade (por host e se liberou). */
    public interface Registro {
        void anota(String host,boolean liberou);
    }

    private final int porta;
    private final Registro registro;
    /**
     * Replaced as a whole by setSites, never changed in place, so a loop in permitido sees either
     * the old list or the new one.
     */
    private volatile List<String> sites;
    private volatile boolean rodando;
    private ServerSocket servidor;
    /** Um lote de threads para conversar com vários sites ao mesmo tempo. */
    private final ExecutorService piscina = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "telsazo-conexao");
        t.setDaemon(true);
        return t;
    });

    public ProxyServer(int porta, List<String> sites, Registro registro) {
        this.porta = porta;
        this.sites = new ArrayList<>(sites);
        this.registro = registro;
    }

    /** Atualiza a lista de sites permitidos. */
    public void setSites(List<String> sites) { this.sites = new ArrayList<>(sites); }

    /** Escuta na {@code porta} só desta máquina e começa a fazer a guarda. */
    public void iniciar() throws IOException {
        servidor = new ServerSocket();
        servidor.setReuseAddress(true);
        // Bound only to loopback, so other machines cannot use the proxy. The backlog is 200
        // pending connections.
        try {
            servidor.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), porta), 200);
        } catch (IOException e) {
            servidor.close();
            throw e;
        }
        // Set before the thread starts; otherwise run could see false and exit at once.
        rodando = true;
        Thread guardiao = new Thread(this, "telsazo-porteiro");
        guardiao.setDaemon(true);
        guardiao.start();
    }

    public void parar() {
        rodando = false;
        try { if (servidor != null) servidor.close(); } catch (IOException ignore) {}
        piscina.shutdownNow();
    }

    @Override
    public void run() {
        while (rodando) {
            try {
                Socket cliente = servidor.accept();     // espera o navegador bater
                piscina.submit(() -> atender(cliente)); // atende em paralelo, sem trancar
            } catch (IOException e) {
                // parar closes the socket, which makes accept throw. Any other accept error is
                // skipped and the loop goes on.
                if (!rodando) return;                   // parado de propósito
            } catch (RuntimeException e) {
                // After shutdownNow, submit throws RejectedExecutionException, which ends the
                // loop.
                return;                                 // lote fechado
            }
        }
    }

    // ============================================================ O coração

    /**
     * O julgamento: entra um nome de host, sai libera ou barra.
     * Pura (não toca a rede), então dá para testar à vontade.
     */
    public boolean permitido(String host) {
        if (host == null) return false;
        String h = host.toLowerCase();
        // Loopback and ".local" names always pass, whatever the list holds.
        if (h.equals("localhost") || h.equals("127.0.0.1") || h.equals("::1") || h.endsWith(".local"))
            return true;
        for (String site : sites) {
            // The leading dot stops "notexemplo.com" matching "exemplo.com", while
            // "cdn.exemplo.com" matches. Entries are compared as stored against a lowercased host,
            // so only lowercase entries can match.
            if (h.equals(site) || h.endsWith("." + site)) return true;
        }
        return false;
    }

    /** Atende uma conexão: lê o pedido, decide, e libera ou barra. */
    private void atender(Socket cliente) {
        Socket destino = null;
        try {
            // 20 s limit while the header is read, so a silent client cannot hold a thread
            // forever.
            cliente.setSoTimeout(20_000);
            BufferedInputStream dentro = new BufferedInputStream(cliente.getInputStream());
            OutputStream fora = cliente.getOutputStream();

            // Lê a linha de pedido + cabeçalhos (até a linha em branco).
            String cabecalho = lerCabecalho(dentro);
            // Empty means no complete header: the stream ended, or 64 KiB passed without a blank
            // line.
            if (cabecalho.isEmpty()) return;
            String[] linhas = cabecalho.split("\r\n");
            String[] partes = linhas[0].split(" ", 3); // GET url HTTP/1.1
            // The request line needs method, target and version; anything shorter is dropped
            // without a reply.
            if (partes.length < 3) return;
            String metodo = partes[0], alvo = partes[1], versao = partes[2];

            // --- Descobre para onde o pedido quer ir.
            boolean eConnect = metodo.equalsIgnoreCase("CONNECT");
            String host;
            int porta;
            String pedidoReescrito;
            if (eConnect) {
                // CONNECT host:porta HTTP/1.1 (HTTPS, túnel cego)
                int dois = alvo.lastIndexOf(':');
                // lastIndexOf splits "exemplo.com:443" into "exemplo.com" and 443. A missing or
                // non-numeric port falls back to 443.
                host = dois > 0 ? alvo.substring(0, dois) : alvo;
                porta = dois > 0 ? inteiro(alvo.substring(dois+1), 443) : 443;
                pedidoReescrito = null;
            } else {
                // GET http://host[:porta]/caminho HTTP/1.1 (HTTP comum)
                Endereco ep = Endereco.ler(alvo, linhas);
                host = ep.host; porta = ep.porta;
                pedidoReescrito = reescrever(linhas, metodo, ep.caminho, versao);
            }
            // Covers a relative request with no Host header, which leaves host null.
            if (host == null || host.isEmpty()) return;
            // Lowercased once, so the check, the log and the block page all use the same form.
            host = host.toLowerCase();

            if (!permitido(host)) {
                registro.anota(host,false);
                // A tunnel refusal gets only a bare 403 with no body. Plain HTTP gets the full
                // HTML page.
                if (eConnect) fora.write("HTTP/1.1 403 Forbidden\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                else fora.write(quadroBloqueio(host));
                fora.flush();
                return;
            }
            registro.anota(host,true);

            // --- Libera: conecta no destino.
            try {
                destino = new Socket();
                // 10 s connect limit. A failure answers 502 before any 200 or forwarded request is
                // sent.
                destino.connect(new InetSocketAddress(host, porta), 10_000);
            } catch (IOException e) {
                fora.write("HTTP/1.1 502 Bad Gateway\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                fora.flush();
                return;
            }
            // Timeouts cleared after connecting, so idle tunnels and long streams are not cut off
            // by the earlier 20 s limit.
            cliente.setSoTimeout(0);
            destino.setSoTimeout(0);
            OutputStream aoDestino = destino.getOutputStream();

            if (eConnect) {
                fora.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                fora.flush();
            } else {
                // The rewritten header has no blank line, so one is added here. Body bytes already
                // buffered in dentro follow through encanar.
                aoDestino.write((pedidoReescrito + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                aoDestino.flush();
            }

            // --- Encanamento nos dois sentidos até alguém fechar (HTTPS/streaming).
            encanar(cliente, destino, dentro, aoDestino);
        } catch (IOException | RuntimeException ignore) {
            // conexão quebrada ou mal-formada a gente descarta sem alarde
        } finally {
            // Runs on every path, including a block or a parse error. fechar accepts a null
            // destino.
            fechar(cliente);
            fechar(destino);
        }
    }

    /** Ponte nos dois sentidos até alguém fechar: navegador→destino numa thread, volta aqui. */
    private void encanar(Socket cliente, Socket destino, InputStream doCliente, OutputStream praDestino) {
        // Closing destino when the client side ends also ends the copy in the other direction.
        Thread ida = new Thread(() -> { copiar(doCliente, praDestino); fechar(destino); }, "telsazo-ida");
        ida.setDaemon(true);
        ida.start();
        try { copiar(destino.getInputStream(), cliente.getOutputStream()); } catch (IOException ignore) {}
        // O destino fechou (resposta acabou): se o cliente conversava keep-alive, ele não vai mandar nada nunca mais,
        // então derrubar a entrada dele é seguro e faz a ponte morrer de verdade.
        fechar(cliente);
        // Waits at most 2 s, so a stuck upload cannot hold this pool thread.
        try { ida.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private static void copiar(InputStream de, OutputStream para) {
        byte[] buf = new byte[32768];
        int n;
        try {
            // Flushes after every chunk, so interactive traffic is not held in a buffer.
            while ((n = de.read(buf)) != -1) { para.write(buf, 0, n); para.flush(); }
        } catch (IOException ignore) {}
    }

    // ============================================================ Ajudantes de texto

    /** Lê os bytes até o final dos cabeçalhos ({@code \r\n\r\n}), sem se perder no corpo. */
    private static String lerCabecalho(InputStream dentro) throws IOException {
        ByteArrayOutputStream sacola = new ByteArrayOutputStream();
        int casados = 0, lido;
        String fim = "\r\n\r\n";
        while ((lido = dentro.read()) != -1) {
            sacola.write(lido);
            // Counts how much of CRLFCRLF has been seen. A mismatched '\r' can start a new match,
            // so its count is 1, not 0.
            casados = (lido == fim.charAt(casados)) ? casados + 1 : (lido == '\r' ? 1 : 0);
            if (casados == 4) break;
            // Stops after 64 KiB. With no terminator, indexOf fails and "" is returned.
            if (sacola.size() > 65536) break; // trava de segurança contra cabeçalho gigante
        }
        String todo = sacola.toString(StandardCharsets.ISO_8859_1);
        int cut = todo.indexOf("\r\n\r\n");
        // The blank line is cut off here; callers add it back when forwarding.
        return cut >= 0 ? todo.substring(0, cut) : "";
    }

    /** Troca a URL absoluta da linha de pedido pelo caminho, mantendo os demais cabeçalhos. */
    private static String reescrever(String[] linhas, String metodo, String caminho, String versao) {
        StringBuilder sb = new StringBuilder(metodo + " " + caminho + " " + versao);
        for (int i = 1; i < linhas.length; i++) {
            String l = linhas[i];
            String curto = l.toLowerCase();
            // The client's own Connection and Proxy-Connection headers are dropped in favour of
            // the one below.
            if (!curto.startsWith("proxy-connection:") && !curto.startsWith("connection:"))
                sb.append("\r\n").append(l);
        }
        // Forcing close makes the destination end the response by closing, which is what ends
        // encanar.
        sb.append("\r\nConnection: close");
        return sb.toString();
    }

    private static int inteiro(String s, int padrao) {
        // Surrounding spaces are allowed. Non-numeric text gives the default.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return padrao; }
    }

    private static void fechar(Socket s) { if (s != null) try { s.close(); } catch (IOException ignore) {} }

    // ============================================================ Endereços (http://host:porta/caminho)

    private static final class Endereco {
        /**
         * Defaults used when the target has no port or no path.
         */
        String host; int porta = 80; String caminho = "/";

        static Endereco ler(String alvo, String[] linhas) {
            Endereco e = new Endereco();
            if (!alvo.contains("://")) {
                // forma relativa /caminho — pega o host do cabeçalho Host
                e.caminho = alvo.startsWith("/") ? alvo : "/" + alvo;
                for (String l : linhas) {
                    if (l.toLowerCase().startsWith("host:")) {
                        String hp = l.substring(5).trim();
                        int dois = hp.lastIndexOf(':');
                        if (dois > 0) { e.host = hp.substring(0, dois); e.porta = inteiro(hp.substring(dois+1), 80); }
                        else e.host = hp;
                        break;
                    }
                }
                return e;
            }
            String semEsquema = alvo.substring(alvo.indexOf("://") + 3);
            int barra = semEsquema.indexOf('/');
            String hp = barra >= 0 ? semEsquema.substring(0, barra) : semEsquema;
            e.caminho = barra >= 0 ? semEsquema.substring(barra) : "/";
            int dois = hp.lastIndexOf(':');
            if (dois > 0) { e.host = hp.substring(0, dois); e.porta = inteiro(hp.substring(dois+1), 80); }
            else e.host = hp;
            return e;
        }
    }

    /** A página bonitinha que aparece nos sites barrados. */
    private static final String PAGINA   =
			"<!doctype html><html><head><meta charset=\"utf-8\"><title>Bloqueado pelo Telsazo</title>\n" +
			"</head><body style=\"font-family:Segoe UI,-apple-system,Ubuntu,DejaVu Sans,Arial,sans-serif;background:#10141b;\n" +
			"color:#e9eef6;display:flex;align-items:center;justify-content:center;height:100vh;\n" +
			"margin:0\"><div style=\"text-align:center;max-width:540px;padding:24px\">\n" +
			"<div style=\"font-size:60px;line-height:1\">&#128274;</div>\n" +
			"<h1 style=\"margin:14px 0 8px;font-size:26px\">Site bloqueado</h1>\n" +
			"<p style=\"color:#9bb0c9;line-height:1.6;font-size:15px\">\n" +
			"O endere&ccedil;o <b>%s</b> n&atilde;o est&aacute; liberado neste\n" +
			"computador.<br>Procure o respons&aacute;vel se precisar dele.</p>\n" +
			"<p style=\"color:#4d6480;font-size:12px;margin-top:28px\">Telsazo</p>\n" +
			"</div></body></html>";

    private static byte[] quadroBloqueio(String host) {
        // Content-Length must count UTF-8 bytes, not characters, because of the accented text.
        byte[] corpo = String.format(PAGINA, host).getBytes(StandardCharsets.UTF_8);
        String cabecalho = "HTTP/1.1 403 Forbidden\r\nContent-Type: text/html; charset=utf-8\r\n"
                + "Content-Length: " + corpo.length + "\r\nConnection: close\r\n\r\n";
        byte[] cab = cabecalho.getBytes(StandardCharsets.ISO_8859_1);
        byte[] total = new byte[cab.length + corpo.length];
        System.arraycopy(cab,0,total,0,cab.length);
        System.arraycopy(corpo,0,total,cab.length,corpo.length);
        return total;
    }
}
