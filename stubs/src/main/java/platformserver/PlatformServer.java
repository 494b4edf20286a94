/*
 * Stand-in for the platform's servers: the platform's game server cannot be had, so this is a plain
 * local stand-in that serves what the platform library asks of it. Each area has its own handler
 * class, registered in start (on-demand resources: ObdHandler; terms of service: TermsHandler;
 * funds-settlement policy: PolicyHandler; event builder pages: EventBuilderHandler; community: CommunityHandler).
 * The data folder holds one folder per area (obd/, terms/ ...).
 * Run: mvn -q -pl stubs compile exec:java -Dexec.mainClass=platformserver.PlatformServer -Dexec.args="<port> <dataFolder>"
 * (the terms and policy handlers need the module's dependencies on the class path).
 */
package platformserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class PlatformServer {
    private PlatformServer() {}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Platform server stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + " (data from " + args[1] + ")");
    }

    /** Starts the server on this machine; port 0 takes a free one (see getAddress()). */
    public static HttpServer start(int port, File dataFolder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ObdHandler.register(server, new File(dataFolder, "obd"));
        TermsHandler.register(server, new File(dataFolder, "terms"));
        PolicyHandler.register(server);
        EventBuilderHandler.register(server, new File(dataFolder, "eventbuilder"));
        CommunityHandler.register(server, new File(dataFolder, "community"));
        server.start();
        return server;
    }

    /** Each answer is closed, also when a handler fails (the server then drops the connection). */
    static HttpHandler guarded(HttpHandler handler) {
        return ex -> {
            try (ex) {
                handler.handle(ex);
            }
        };
    }

    static void sendJson(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A JSON string literal of the text. */
    static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') quoted.append('\\').append(c);
            else if (c < 0x20) quoted.append(String.format("\\u%04x", (int) c));
            else quoted.append(c);
        }
        return quoted.append('"').toString();
    }
}
