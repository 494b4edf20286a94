package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the analytics server that com.lorrazo.analytics posts its events and batches to (the
 * real one cannot be had): a local HTTP server that takes every POST, ungzips a body sent with
 * Content-Encoding gzip, stores it as a file of its own in the folder, and answers with what it
 * stored. Start: {@code java servers.AnalyticsServer PORT FOLDER}; tests start it in-process.
 */
public class AnalyticsServer {
    private final HttpServer server;
    private final File folder;
    private final AtomicInteger received = new AtomicInteger();

    public AnalyticsServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, HttpURLConnection.HTTP_BAD_METHOD, "POST only");
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                    body = in.readAllBytes();
                } catch (IOException ex) {
                    reply(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "not gzip: " + ex.getMessage());
                    return;
                }
            }
            File file = new File(folder, System.currentTimeMillis() + "_" + received.incrementAndGet() + ".json");
            Files.write(file.toPath(), body);
            System.out.println("AnalyticsServer: " + exchange.getRequestURI() + " -> " + file + " (" + body.length + " bytes)");
            reply(exchange, HttpURLConnection.HTTP_OK, "stored " + file.getName() + " (" + body.length + " bytes)");
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        AnalyticsServer analyticsServer = new AnalyticsServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("AnalyticsServer: listening on http://localhost:" + analyticsServer.port() + "/, storing in " + args[1]);
    }
}
