// Stand-in for the servers Norsaro talks to, which can't be had here: its own backend (the
// subscription config and /api/v1/...), AppleCMS v10 sites, share pages, a parse service, an M3U
// playlist, a drpy rule, media files and the update's APK. One JDK HTTP server on this machine,
// serving the data files in data/ beside it; every answer is computed from the request and those
// files, with {{HOST}} filled from the request's Host header so that any port works.
//
//   java stubs/server/StubServer.java [PORT]      (default 8965)
//
// Point the app at it with its own setting: AppConfig.subUrl = http://127.0.0.1:PORT/api/v1/config
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes each request by its path: fixed backend endpoints answer from JSON files in DATA with the
 * host filled in, and the AppleCMS route filters catalogue.json by site, type or parent type,
 * keyword, ids and excluded types, then pages it six rows at a time. List answers blank the play
 * fields; detail answers keep them where lines_on is empty or names the site. Proxy and ad-probe
 * fetch only loopback URLs, and any other path is served as a file only when its normalized path
 * stays inside DATA. Data files are read again on every request, the heartbeat map is the one
 * state shared across requests, under its own lock, and an exception from handle becomes a 500
 * carrying its text.
 */
public class StubServer {
    static final Path DATA = Path.of(System.getProperty("stub.data",
        Path.of(System.getProperty("user.dir"), "stubs", "server", "data").toString()));
    static final Map<String, String> heartbeats = new LinkedHashMap<>();
    static final int PAGE_SIZE = 6;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8965;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try { handle(ex); } catch (Exception e) { send(ex, 500, "text/plain", String.valueOf(e)); }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        System.out.println("stub server on http://127.0.0.1:" + port + " (data " + DATA + ")");
    }

    static void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        Matcher site = Pattern.compile("^/site/([^/]+)/api\\.php/provide/vod/?$").matcher(path);
        if (path.equals("/api/v1/config")) {
            String client = q.getOrDefault("client", "phone").equals("tv") ? "电视" : "手机";
            json(ex, text("config.json", host).replace("{{CLIENT}}", client));
        } else if (path.equals("/api/v1/sources")) {
            json(ex, text("sources.json", host));
        } else if (path.equals("/api/v1/app/config")) {
            json(ex, text("app-config.json", host));
        } else if (path.equals("/api/v1/heartbeat")) {
            if (ex.getRequestMethod().equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (heartbeats) { heartbeats.put(field(body, "deviceId"), body); }
                json(ex, "{\"code\":0}");
            } else synchronized (heartbeats) { json(ex, "[" + String.join(",", heartbeats.values()) + "]"); }
        } else if (path.equals("/api/v1/health")) {
            json(ex, "{\"ok\":true,\"time\":" + System.currentTimeMillis() + "}");
        } else if (path.equals("/api/v1/weather")) {
            String w = block(text("weather.json", host), q.getOrDefault("city", ""));
            json(ex, w == null ? "{\"data\":{\"supported\":false}}"
                : "{\"data\":" + w.replace("{", "{\"supported\":true,\"city\":\"" + q.get("city") + "\",") + "}");
        } else if (path.equals("/api/v1/proxy")) {
            proxy(ex, q.getOrDefault("url", ""));
        } else if (path.equals("/api/v1/adprobe")) {
            json(ex, "{\"data\":{\"adMs\":" + adMs(q.getOrDefault("url", "")) + "}}");
        } else if (path.equals("/api/v1/parse")) {
            String page = URI.create(q.getOrDefault("url", "")).getPath();
            String target = block(text("catalogue.json", host), page);
            json(ex, target == null ? "{\"code\":404,\"msg\":\"unknown page\"}" : "{\"code\":200,\"url\":" + target + "}");
        } else if (site.matches()) {
            json(ex, acms(text("catalogue.json", host), site.group(1), q));
        } else if (path.matches("/share/\\d+\\.html")) {
            send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>分享页 " + path + "</h1>"
                + "<video controls src=\"/media/sample.mp4\"></video></body></html>");
        } else if (path.matches("/page/\\d+\\.html")) {
            send(ex, 200, "text/html; charset=utf-8", "<html><body><div id=\"player\" data-page=\"" + path + "\"></div></body></html>");
        } else if (path.equals("/live/playlist.m3u")) {
            send(ex, 200, "audio/x-mpegurl", text("playlist.m3u", host));
        } else if (path.equals("/drpy/rule.js")) {
            send(ex, 200, "application/javascript; charset=utf-8", text("rule.js", host));
        } else {
            Path f = DATA.resolve(path.replaceFirst("^/(download/)?", "")).normalize();
            if (!f.startsWith(DATA) || !Files.isRegularFile(f)) { send(ex, 404, "text/plain", "Not Found"); return; }
            byte[] b = Files.readAllBytes(f);
            String n = f.toString();
            String type = n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : n.endsWith(".ts") ? "video/mp2t" : n.endsWith(".png") ? "image/png"
                : n.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
            send(ex, 200, type, b);
        }
    }

    /** AppleCMS v10 list/detail over the catalogue: ac, t (with its sub types), wd, ids, exclude, pg. */
    static String acms(String catalogue, String siteKey, Map<String, String> q) {
        boolean detail = "detail".equals(q.get("ac")) || q.containsKey("ids");
        String t = q.getOrDefault("t", ""), wd = q.getOrDefault("wd", ""), ids = q.getOrDefault("ids", "");
        List<String> exclude = List.of(q.getOrDefault("exclude", "").split(","));
        List<String> classes = objects(array(catalogue, "class"));
        List<String> rows = new ArrayList<>();
        for (String v : objects(array(catalogue, "list"))) {
            if (!array(v, "sites").contains("\"" + siteKey + "\"")) continue;
            String type = field(v, "type_id");
            if (!t.isEmpty() && !type.equals(t) && !t.equals(parentOf(classes, type))) continue;
            if (exclude.contains(type) || (!wd.isEmpty() && !field(v, "vod_name").contains(wd))) continue;
            if (!ids.isEmpty() && !List.of(ids.split(",")).contains(field(v, "vod_id"))) continue;
            String lines = array(v, "lines_on");
            if (!detail || (!lines.isEmpty() && !lines.contains("\"" + siteKey + "\""))) {
                v = v.replaceAll("\"vod_play_(from|url)\": \"[^\"]*\"", "\"vod_play_$1\": \"\"");
            }
            rows.add(v);
        }
        int pg = Math.max(1, Integer.parseInt(q.getOrDefault("pg", "1")));
        List<String> page = rows.subList(Math.min(rows.size(), (pg - 1) * PAGE_SIZE), Math.min(rows.size(), pg * PAGE_SIZE));
        int pages = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        return "{\"code\":1,\"page\":" + pg + ",\"pagecount\":" + pages + ",\"limit\":" + PAGE_SIZE + ",\"total\":" + rows.size()
            + ",\"class\":[" + String.join(",", classes) + "],\"list\":[" + String.join(",", page) + "]}";
    }

    static String parentOf(List<String> classes, String type) {
        for (String c : classes) if (field(c, "type_id").equals(type)) return field(c, "type_pid");
        return "";
    }

    /** Sums the segment lengths before the playlist's first discontinuity: the ad at its start. */
    static long adMs(String url) {
        String body = fetchLoopback(url);
        if (body == null || !body.contains("#EXT-X-DISCONTINUITY")) return 0;
        long ms = 0;
        for (String line : body.substring(0, body.indexOf("#EXT-X-DISCONTINUITY")).split("\n")) {
            if (line.startsWith("#EXTINF:")) ms += (long) (Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
        }
        return ms;
    }

    static void proxy(HttpExchange ex, String url) throws IOException {
        if (!loopback(url)) { send(ex, 403, "text/plain", "only loopback upstreams"); return; }
        try {
            HttpResponse<byte[]> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
            send(ex, r.statusCode(), r.headers().firstValue("Content-Type").orElse("application/octet-stream"), r.body());
        } catch (InterruptedException e) { throw new IOException(e); }
    }

    static String fetchLoopback(String url) {
        try {
            if (!loopback(url)) return null;
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) { return null; }
    }

    /** Upstreams are fetched only on this machine. */
    static boolean loopback(String url) {
        String host = URI.create(url).getHost();
        return "127.0.0.1".equals(host) || "localhost".equals(host);
    }

    // ---- small helpers over the data files' JSON (flat enough for a few regexes) ----

    static String text(String name, String host) throws IOException {
        return Files.readString(DATA.resolve(name)).replace("{{HOST}}", host);
    }

    /** The value (object or string) under a key of the top-level object, or null. */
    static String block(String json, String key) {
        Matcher m = Pattern.compile(Pattern.quote("\"" + key + "\"") + "\\s*:\\s*(\\{[^{}]*\\}|\"[^\"]*\")").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String array(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[").matcher(json);
        if (!m.find()) return "";
        int depth = 0;
        for (int i = m.end() - 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '[') depth++;
            if (c == ']' && --depth == 0) return json.substring(m.end(), i);
        }
        return "";
    }

    static List<String> objects(String array) {
        List<String> out = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < array.length(); i++) {
            char c = array.charAt(i);
            if (c == '{' && depth++ == 0) start = i;
            if (c == '}' && --depth == 0) out.add(array.substring(start, i + 1));
        }
        return out;
    }

    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"([^\"]*)\"|[-\\d.]+)").matcher(json);
        return !m.find() ? "" : m.group(2) != null ? m.group(2) : m.group(1);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    static void json(HttpExchange ex, String body) throws IOException { send(ex, 200, "application/json; charset=utf-8", body); }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }
}
