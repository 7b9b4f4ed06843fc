/*
 * Runs a real ProxyServer on a free loopback port with "exemplo.com" as the only listed site, plus
 * a second loopback ServerSocket acting as the destination site. Each test writes a raw proxy
 * request from a client socket and checks what reaches the destination, what comes back to the
 * client and the host and decision the proxy reports through its callback, collected in notas. The
 * proxy is stopped and the destination closed after every test.
 */
package telsazo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProxyServerTest {

    /**
     * Each entry is the host and the allow decision joined by a space, for example "localhost
     * true".
     */
    private final ConcurrentLinkedQueue<String> notas = new ConcurrentLinkedQueue<>();
    private ProxyServer proxy;
    private int porta;
    /** O "site" local: aceita uma conexão e entrega o socket ao teste. */
    private ServerSocket destino;

    @BeforeEach
    void iniciar() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed at once so the proxy can
        // bind that number.
        try (ServerSocket livre = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            porta = livre.getLocalPort();
        }
        proxy = new ProxyServer(porta, List.of("exemplo.com"), (host, liberou) -> notas.add(host + " " + liberou));
        proxy.iniciar();
        // Backlog 5 and a 5 s accept timeout, so a request that never arrives fails the test
        // instead of hanging it.
        destino = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        destino.setSoTimeout(5000);
    }

    @AfterEach
    void parar() throws Exception {
        proxy.parar();
        destino.close();
    }

    private Socket cliente(String pedido) throws Exception {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), porta);
        s.setSoTimeout(5000);
        // ISO-8859-1 maps each char to one byte, so the request goes out exactly as written.
        s.getOutputStream().write(pedido.getBytes(StandardCharsets.ISO_8859_1));
        return s;
    }

    private static String ler(InputStream in, int bytes) throws Exception {
        return new String(in.readNBytes(bytes), StandardCharsets.ISO_8859_1);
    }

    private static String lerTudo(Socket s) throws Exception {
        // Reads until the proxy closes the connection, so these checks rely on the proxy closing
        // after its reply.
        return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void httpLiberadoChegaAoDestinoComALinhaReescrita() throws Exception {
        int p = destino.getLocalPort();
        // Absolute-form request to localhost, which passes although it is not in the list, because
        // local names are always allowed.
        try (Socket c = cliente("GET http://localhost:" + p + "/pagina?x=1 HTTP/1.1\r\nHost: localhost:" + p
                + "\r\nProxy-Connection: keep-alive\r\n\r\n")) {
            // The destination side runs on another thread so its accept and read can proceed while
            // the client socket is open.
            CompletableFuture<String> visto = CompletableFuture.supplyAsync(() -> {
                try (Socket d = destino.accept()) {
                    d.setSoTimeout(5000);
                    StringBuilder cab = new StringBuilder();
                    while (!cab.toString().endsWith("\r\n\r\n")) cab.append((char) d.getInputStream().read());
                    d.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.ISO_8859_1));
                    return cab.toString();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            String cab = visto.get(5, TimeUnit.SECONDS);
            // The proxy forwards the origin-form target, forces Connection: close and drops
            // Proxy-Connection.
            assertTrue(cab.startsWith("GET /pagina?x=1 HTTP/1.1\r\n"), cab);
            assertTrue(cab.contains("\r\nConnection: close\r\n"), cab);
            assertFalse(cab.contains("Proxy-Connection"), cab);
            assertTrue(lerTudo(c).endsWith("\r\n\r\nok"));
        }
        // The note carries the host without the port.
        assertEquals(List.of("localhost true"), List.copyOf(notas));
    }

    @Test
    void httpForaDaListaRecebeAPaginaDe403() throws Exception {
        try (Socket c = cliente("GET http://Fora.Exemplo.net/x HTTP/1.1\r\nHost: fora.exemplo.net\r\n\r\n")) {
            String resposta = lerTudo(c);
            assertTrue(resposta.startsWith("HTTP/1.1 403 Forbidden\r\n"));
            // The mixed-case host in the request appears lowercased on the block page.
            assertTrue(resposta.contains("<b>fora.exemplo.net</b>"));
            String corpo = resposta.substring(resposta.indexOf("\r\n\r\n") + 4);
            // Content-Length must equal the body's UTF-8 byte count, not its char count.
            assertTrue(resposta.contains("Content-Length: " + corpo.getBytes(StandardCharsets.UTF_8).length + "\r\n"));
        }
        assertEquals(List.of("fora.exemplo.net false"), List.copyOf(notas));
    }

    @Test
    void connectForaDaListaRecebeO403Seco() throws Exception {
        try (Socket c = cliente("CONNECT fora.exemplo.net:443 HTTP/1.1\r\n\r\n")) {
            // A refused CONNECT gets a bare 403 with no body.
            assertEquals("HTTP/1.1 403 Forbidden\r\nConnection: close\r\n\r\n", lerTudo(c));
        }
        assertEquals(List.of("fora.exemplo.net false"), List.copyOf(notas));
    }

    @Test
    void connectLiberadoLevaBytesNosDoisSentidos() throws Exception {
        try (Socket c = cliente("CONNECT localhost:" + destino.getLocalPort() + " HTTP/1.1\r\n\r\n");
             Socket d = destino.accept()) {
            String ok = "HTTP/1.1 200 Connection Established\r\n\r\n";
            // Exactly the length of the 200 reply is read, so the tunnel bytes that follow are not
            // consumed.
            assertEquals(ok, ler(c.getInputStream(), ok.length()));
            OutputStream ida = c.getOutputStream();
            ida.write("ping".getBytes(StandardCharsets.ISO_8859_1));
            ida.flush();
            d.setSoTimeout(5000);
            assertEquals("ping", ler(d.getInputStream(), 4));
            d.getOutputStream().write("pong".getBytes(StandardCharsets.ISO_8859_1));
            assertEquals("pong", ler(c.getInputStream(), 4));
        }
        assertEquals(List.of("localhost true"), List.copyOf(notas));
    }

    @Test
    void permitidoPelaLista() {
        assertTrue(proxy.permitido("exemplo.com"));
        assertTrue(proxy.permitido("cdn.exemplo.com"));
        assertTrue(proxy.permitido("WWW.EXEMPLO.COM"));
        // Subdomains match only on a dot boundary, so "notexemplo.com" and "exemplo.com.br" are
        // refused.
        assertFalse(proxy.permitido("notexemplo.com"));
        assertFalse(proxy.permitido("exemplo.com.br"));
        assertFalse(proxy.permitido(null));

        ProxyServer vazio = new ProxyServer(0, List.of(), (h, l) -> {});
        // Even with an empty list, local names such as loopback addresses and .local hosts are
        // allowed.
        for (String local : new String[]{"localhost", "127.0.0.1", "::1", "impressora.local"})
            assertTrue(vazio.permitido(local), local);
        assertFalse(vazio.permitido("exemplo.com"));
    }

    @Test
    void setSitesValeNaHoraNoProxyRodando() {
        // The new list replaces the old one at once, without restarting the proxy.
        proxy.setSites(List.of("wikipedia.org"));
        assertTrue(proxy.permitido("pt.wikipedia.org"));
        assertFalse(proxy.permitido("exemplo.com"));
    }
}
