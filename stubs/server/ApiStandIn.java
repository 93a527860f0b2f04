// Stand-in for the game's web API and image hosts (osu.ppy.sh, a.ppy.sh, s.ppy.sh), which no
// machine here reaches. It serves the players, best scores, beatmaps, beatmap files and avatars
// kept in stubs/server/data over HTTPS on 127.0.0.1:443, with a self-signed certificate for the
// three host names that it makes with keytool on its first run (target/stub.p12). The app reaches
// it only through settings: a hosts file mapping the names to 127.0.0.1 and that trust store.
//
// Run alone from the project's root: java stubs/server/ApiStandIn.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiStandIn {
    static final Path DATA = Path.of("stubs/server/data");
    static final String KEYSTORE = "target/stub.p12", PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        if (!new File(KEYSTORE).exists()) {
            new File(KEYSTORE).getParentFile().mkdirs();
            int made = new ProcessBuilder("keytool", "-genkeypair", "-alias", "api", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=osu.ppy.sh",
                    "-ext", "san=dns:osu.ppy.sh,dns:a.ppy.sh,dns:s.ppy.sh", "-keystore", KEYSTORE,
                    "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .inheritIO().start().waitFor();
            if (made != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ApiStandIn::handle);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("API stand-in listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/api/")) {
                String key = query.getOrDefault("k", "");
                if (key.isEmpty() || key.equals("null")) {
                    send(exchange, 401, "application/json", "{\"error\":\"Please provide a valid API key.\"}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String json;
                switch (path) {
                    case "/api/get_user": json = getUser(query); break;
                    case "/api/get_user_best": json = getUserBest(query); break;
                    case "/api/get_beatmaps": json = getBeatmaps(query); break;
                    default: send(exchange, 404, "text/plain", new byte[0]); return;
                }
                send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/osu/\\d+")) {
                sendFile(exchange, DATA.resolve("osu/" + path.substring(5) + ".osu"), "text/plain");
            } else if (path.matches("/(a/)?\\d+")) {
                // s.ppy.sh/a/<id> for the widget, a.ppy.sh/<id> for the main screen
                sendFile(exchange, DATA.resolve("avatars/" + path.replace("/a/", "/").substring(1) + ".png"), "image/png");
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, "text/plain", new byte[0]);
            } catch (Exception ignored) {
            }
        }
    }

    /** The rows of a tab-separated data file, each as a map from the header's column names. */
    static List<Map<String, String>> table(String name) throws Exception {
        List<String> lines = Files.readAllLines(DATA.resolve(name), StandardCharsets.UTF_8);
        String[] header = lines.get(0).split("\t");
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) {
                continue;
            }
            String[] cells = line.split("\t");
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < header.length; i++) {
                row.put(header[i], cells[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    /** The player's row for mode m (default 0), found by name without regard to case. */
    static Map<String, String> player(Map<String, String> query) throws Exception {
        String name = query.getOrDefault("u", "");
        String mode = query.getOrDefault("m", "0");
        for (Map<String, String> row : table("users.tsv")) {
            // Matches on name only; the real get_user also accepts a user id in u.
            if (row.get("username").equalsIgnoreCase(name) && row.get("mode").equals(mode)) {
                return row;
            }
        }
        return null;
    }

    static String getUser(Map<String, String> query) throws Exception {
        Map<String, String> user = player(query);
        if (user == null) {
            return "[]";
        }
        // Returns a fixed subset of fields; the real get_user also returns others, such as an
        // events list.
        return "[" + object(user, List.of("user_id", "username", "count300", "count100", "count50",
                "playcount", "ranked_score", "total_score", "pp_rank", "level", "pp_raw", "accuracy",
                "count_rank_ss", "count_rank_s", "count_rank_a", "country", "pp_country_rank"), List.of()) + "]";
    }

    static String getUserBest(Map<String, String> query) throws Exception {
        Map<String, String> user = player(query);
        if (user == null) {
            return "[]";
        }
        List<Map<String, String>> scores = new ArrayList<>();
        for (Map<String, String> score : table("scores.tsv")) {
            if (score.get("user_id").equals(user.get("user_id")) && score.get("mode").equals(user.get("mode"))) {
                scores.add(score);
            }
        }
        scores.sort((a, b) -> Double.compare(Double.parseDouble(b.get("pp")), Double.parseDouble(a.get("pp"))));
        // No bound on limit here; the real API keeps it between 1 and 100.
        int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
        // Dates are on the API's own clock, UTC+8, made from the age (hours) kept in the data.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        StringBuilder json = new StringBuilder("[");
        for (Map<String, String> score : scores.subList(0, Math.min(limit, scores.size()))) {
            score.put("date", format.format(new Date(System.currentTimeMillis() - (long) (Double.parseDouble(score.get("age_hours")) * 3600000))));
            if (json.length() > 1) {
                json.append(',');
            }
            json.append(object(score, List.of("beatmap_id", "score", "maxcombo", "count50", "count100",
                    "count300", "countmiss", "countkatu", "countgeki", "user_id", "date", "rank", "pp"),
                    List.of("perfect", "enabled_mods")));
        }
        return json.append(']').toString();
    }

    static String getBeatmaps(Map<String, String> query) throws Exception {
        for (Map<String, String> map : table("beatmaps.tsv")) {
            if (map.get("beatmap_id").equals(query.get("b"))) {
                // Looks a map up only by b; the real get_beatmaps also answers other filters and
                // returns many maps when b is absent.
                return "[" + object(map, List.of("beatmapset_id", "beatmap_id", "mode", "artist", "title",
                        "version", "max_combo", "difficultyrating"), List.of()) + "]";
            }
        }
        return "[]";
    }

    /** A JSON object of the given fields: strings, numbers, and null where the data says null. */
    static String object(Map<String, String> row, List<String> strings, List<String> numbers) {
        StringBuilder json = new StringBuilder("{");
        for (String field : strings) {
            String value = row.get(field);
            json.append(json.length() > 1 ? "," : "").append('"').append(field).append("\":");
            json.append(value.equals("null") ? "null" : '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"');
        }
        for (String field : numbers) {
            json.append(",\"").append(field).append("\":").append(row.get(field));
        }
        return json.append('}').toString();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    static void sendFile(HttpExchange exchange, Path file, String type) throws Exception {
        if (Files.isRegularFile(file)) {
            send(exchange, 200, type, Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
