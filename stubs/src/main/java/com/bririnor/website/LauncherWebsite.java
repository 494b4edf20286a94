/*
 * Stand-in for the launcher's website (the real one cannot be had): a local HTTP server that
 * publishes the APKs found in one folder and keeps the crash reports it receives in another.
 * A file <app>-<versionName>.apk, or <app>.apk without a version, is published for <app>; when
 * there are several, the newest. Its sha256 and size are computed from the file.
 *   GET  /api/launcher/android?app=<app>  {name, versionName, sha256, size, downloadPath}, or 404
 *   GET  /downloads/<file>                the file; "Range: bytes=N-" gives 206 with the rest,
 *                                         unless If-Range names another entity tag: then 200, all
 *   POST /api/launcher/android/crash      stores the body as crash-<time>-<n>.json, answers 200
 * Run: java -cp stubs/target/classes com.bririnor.website.LauncherWebsite <port> <apkFolder> <crashFolder>
 */
package com.bririnor.website;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LauncherWebsite {
    /** The file names the launcher accepts in a download path. */
    private static final String FILE_NAME = "[A-Za-z0-9][A-Za-z0-9._-]*";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static final AtomicInteger reports = new AtomicInteger();

    private LauncherWebsite() {}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("Launcher website stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + " (APKs from " + args[1] + ", crash reports to " + args[2] + ")");
    }

    /** Starts the server on this machine; port 0 takes a free one (see getAddress()). */
    public static HttpServer start(int port, File apks, File crashes) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/launcher/android", guarded(ex -> offer(ex, apks)));
        server.createContext("/api/launcher/android/crash", guarded(ex -> crash(ex, crashes)));
        server.createContext("/downloads/", guarded(ex -> download(ex, apks)));
        server.start();
        return server;
    }

    /** Each answer is closed, also when a handler fails (the server then drops the connection). */
    private static HttpHandler guarded(HttpHandler handler) {
        return ex -> {
            try (ex) {
                handler.handle(ex);
            }
        };
    }

    private static void offer(HttpExchange ex, File apks) throws IOException {
        String app = null;
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("app=")) app = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
        }
        File newest = null;
        File[] files = app == null ? null : apks.listFiles();
        for (File f : files == null ? new File[0] : files) {
            String n = f.getName();
            boolean forApp = n.equals(app + ".apk") || (n.startsWith(app + "-") && n.endsWith(".apk"));
            if (forApp && n.matches(FILE_NAME) && f.isFile()
                    && (newest == null || f.lastModified() > newest.lastModified())) {
                newest = f;
            }
        }
        if (newest == null) {
            ex.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            return;
        }
        String name = newest.getName().substring(0, newest.getName().length() - 4);
        String version = name.length() > app.length() ? "\"" + name.substring(app.length() + 1) + "\"" : "null";
        String json = "{\"name\":\"" + name + "\",\"versionName\":" + version
                + ",\"sha256\":\"" + sha256(newest) + "\",\"size\":" + newest.length()
                + ",\"downloadPath\":\"/downloads/" + newest.getName() + "\"}";
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, HttpURLConnection.HTTP_OK, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void download(HttpExchange ex, File apks) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/downloads/".length());
        File file = new File(apks, name);
        if (!name.matches(FILE_NAME) || !file.isFile()) {
            ex.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            return;
        }
        long length = file.length();
        String tag = "\"" + sha256(file) + "\"";
        ex.getResponseHeaders().set("ETag", tag);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        String ifRange = ex.getRequestHeaders().getFirst("If-Range");
        Matcher m = RANGE.matcher(range == null ? "" : range);
        long from = m.matches() && (ifRange == null || ifRange.equals(tag)) ? Long.parseLong(m.group(1)) : 0;
        if (from > 0 && from < length) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
            ex.sendResponseHeaders(HttpURLConnection.HTTP_PARTIAL, length - from);
        } else {
            from = 0;
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, length);
        }
        try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(from);
            in.transferTo(out);
        }
    }

    private static void crash(HttpExchange ex, File crashes) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, -1);
            return;
        }
        Files.createDirectories(crashes.toPath());
        File report = new File(crashes, "crash-" + System.currentTimeMillis() + "-" + reports.incrementAndGet() + ".json");
        try (InputStream in = ex.getRequestBody()) {
            Files.copy(in, report.toPath());
        }
        System.out.println("Crash report stored: " + report);
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha256(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[1 << 16];
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
