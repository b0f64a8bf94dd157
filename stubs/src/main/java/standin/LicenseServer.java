// Stand-in for the maker's licence server: always refuses.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

/**
 * Listens on 127.0.0.1 and answers every request ({@code POST /claim} included) with 403 and a plain-text
 * reason, so no key ever comes back. Runs and tests point config.yml {@code license.server} at {@link #url()}.
 * {@code java -cp <stubs jar> standin.LicenseServer [port]} runs it alone (default port 27560).
 */
public final class LicenseServer {

    public static final int DEFAULT_PORT = 27560;
    public static final String REFUSAL = "refused: this licence server issues no keys";

    private final HttpServer http;

    private LicenseServer(HttpServer http) {
        this.http = http;
    }

    /** Starts on the given port (0 = any free port). */
    public static LicenseServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        return new LicenseServer(http);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LicenseServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Licence server stand-in on " + server.url() + " (refuses every claim)");
    }
}
