/*
 * The on-demand resource area of the platform server stand-in (see PlatformServer). A game's
 * resources are the files of the folder obd/<applicationId>: the files at its top are the common
 * files, each sub-folder is a group. Every answer is computed from the files as they are now:
 *   POST /sdkapi/obd/game-information  {"application_id": ...}: {setup_file_url, manifest_name,
 *                                      version}, or 404 for a game that has no folder
 *   GET|POST /obd/<applicationId>/<manifest_name>  the manifest, or 404 for any other name
 *   GET /obd/<applicationId>/files/<path>          the file
 * A file's entry, under the base64 of its path, holds the SHA-1 of each 32 MiB piece of it
 * (object_hash_list), its size (foso) and the SHA-1 of those hashes joined (sha1_checksum). The
 * version is taken from all the entries, so it changes with any file; the manifest is named after it.
 */
package platformserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static platformserver.PlatformServer.quote;

final class ObdHandler {
    static final int CHUNK_SIZE = 32 * 1024 * 1024;
    private static final String NAME = "[A-Za-z0-9][A-Za-z0-9._-]*";
    private static final Pattern APPLICATION_ID = Pattern.compile("\"application_id\"\\s*:\\s*\"(" + NAME + ")\"");

    private record Entry(long size, List<String> hashes, String checksum) {}

    private ObdHandler() {}

    static void register(HttpServer server, File folder) {
        server.createContext("/sdkapi/obd/game-information", PlatformServer.guarded(ex -> gameInformation(ex, folder)));
        server.createContext("/obd/", PlatformServer.guarded(ex -> resources(ex, folder)));
    }

    private static void gameInformation(HttpExchange ex, File folder) throws IOException {
        Matcher matcher = APPLICATION_ID.matcher(new String(ex.getRequestBody().readAllBytes(), UTF_8));
        File game = matcher.find() ? new File(folder, matcher.group(1)) : null;
        if (game == null || !game.isDirectory()) {
            ex.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            return;
        }
        String version = version(entries(game));
        String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/obd/" + game.getName();
        PlatformServer.sendJson(ex, "{\"setup_file_url\":" + quote(url) + ",\"manifest_name\":"
                + quote(manifestName(version)) + ",\"version\":" + quote(version) + "}");
    }

    private static void resources(HttpExchange ex, File folder) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring("/obd/".length()).split("/", 2);
        File game = new File(folder, parts[0]);
        if (parts.length < 2 || !parts[0].matches(NAME) || !game.isDirectory()) {
            ex.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
        } else if (parts[1].startsWith("files/")) {
            Path root = game.toPath().normalize();
            Path file = root.resolve(parts[1].substring("files/".length())).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                ex.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
                return;
            }
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, Files.size(file));
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(file, out);
            }
        } else {
            Map<String, Map<String, Entry>> groups = entries(game);
            String name = manifestName(version(groups));
            if (!parts[1].equals(name)) {
                ex.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
                return;
            }
            PlatformServer.sendJson(ex, manifest(name, groups));
        }
    }

    /** The files of a game by group ("" for the files at its top), then by path. */
    private static Map<String, Map<String, Entry>> entries(File game) throws IOException {
        Map<String, Map<String, Entry>> groups = new TreeMap<>();
        groups.put("", new TreeMap<>());
        Path root = game.toPath();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                String path = root.relativize(file).toString().replace(File.separatorChar, '/');
                int slash = path.indexOf('/');
                groups.computeIfAbsent(slash < 0 ? "" : path.substring(0, slash), g -> new TreeMap<>()).put(path, entry(file));
            }
        }
        return groups;
    }

    private static Entry entry(Path file) throws IOException {
        List<String> hashes = new ArrayList<>();
        try (InputStream in = Files.newInputStream(file)) {
            for (byte[] piece; (piece = in.readNBytes(CHUNK_SIZE)).length > 0; ) hashes.add(sha1(piece));
        }
        return new Entry(Files.size(file), hashes, sha1(String.join("", hashes).getBytes(UTF_8)));
    }

    private static String version(Map<String, Map<String, Entry>> groups) {
        StringBuilder all = new StringBuilder();
        groups.forEach((group, files) -> files.forEach((path, entry) ->
                all.append(group).append('\t').append(path).append('\t').append(entry.checksum()).append('\n')));
        return sha1(all.toString().getBytes(UTF_8)).substring(0, 12);
    }

    private static String manifestName(String version) {
        return "manifest_" + version + ".json";
    }

    private static String manifest(String name, Map<String, Map<String, Entry>> groups) {
        long total = 0;
        StringBuilder sizes = new StringBuilder();
        StringBuilder subGroups = new StringBuilder();
        for (Map.Entry<String, Map<String, Entry>> group : groups.entrySet()) {
            long size = group.getValue().values().stream().mapToLong(Entry::size).sum();
            total += size;
            if (group.getKey().isEmpty()) continue;
            String sep = sizes.length() == 0 ? "" : ",";
            sizes.append(sep).append(quote(group.getKey())).append(':').append(size);
            subGroups.append(sep).append(quote(group.getKey())).append(':').append(files(group.getValue()));
        }
        return "{\"is_local_created\":false,\"manifest_name\":" + quote(name) + ",\"chunk_size\":" + CHUNK_SIZE
                + ",\"total_uncompressed_size\":" + total + ",\"total_compressed_size\":" + total
                + ",\"version\":\"1.0\",\"total_sizes\":{\"files\":"
                + groups.get("").values().stream().mapToLong(Entry::size).sum() + ",\"sub_groups\":{" + sizes + "}}"
                + ",\"files\":" + files(groups.get("")) + ",\"sub_groups\":{" + subGroups + "}}";
    }

    private static String files(Map<String, Entry> files) {
        StringBuilder json = new StringBuilder("{");
        files.forEach((path, entry) -> {
            if (json.length() > 1) json.append(',');
            json.append(quote(Base64.getEncoder().encodeToString(path.getBytes(UTF_8)))).append(":{\"object_hash_list\":{");
            for (int i = 0; i < entry.hashes().size(); i++) {
                json.append(i == 0 ? "" : ",").append('"').append(i).append("\":").append(quote(entry.hashes().get(i)));
            }
            json.append("},\"packed_objects\":{},\"foso\":").append(entry.size()).append(",\"fos\":0,\"sha1_checksum\":")
                    .append(quote(entry.checksum())).append('}');
        });
        return json.append('}').toString();
    }

    private static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
