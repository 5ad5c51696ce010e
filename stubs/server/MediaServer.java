// MediaServer: a stand-in for the app's backend (media server), which can't be had.
// It serves the RSS catalogue in stubs/feeds and answers the /api/media/* calls the app makes,
// computing every answer from that catalogue (or, for findMedias and a feed it does not hold,
// from the feed it fetches).
// Run from the repo root: java stubs/server/MediaServer.java [port] [feeds folder]
// (defaults 18080 and stubs/feeds). Listens on 127.0.0.1 only. Plain JDK 17, no dependencies.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MediaServer {

    record Item(String id, String title, String description, String type, long size,
                Instant date, List<String> tags, String playlist) {}

    record Feed(String file, String id, String title, String description, List<String> categories,
                List<Item> items, byte[] xml) {}

    static final DateTimeFormatter OUT_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    static final Comparator<Item> NEWEST_FIRST =
            Comparator.comparing(Item::date, Comparator.nullsLast(Comparator.reverseOrder()));

    static final Map<String, Feed> feedsByFile = new LinkedHashMap<>();
    static final Map<String, Integer> subscribers = new ConcurrentHashMap<>();
    static final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path folder = Path.of(args.length > 1 ? args[1] : "stubs/feeds");
        String base = "http://127.0.0.1:" + port;

        try (var files = Files.list(folder)) {
            for (Path p : files.filter(f -> f.toString().endsWith(".xml")).sorted().toList()) {
                String file = p.getFileName().toString();
                byte[] xml = Files.readAllBytes(p);
                feedsByFile.put(file, parseRss(xml, base + "/feeds/" + file, file));
            }
        }

        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            System.out.println("MediaServer: port " + port + " is already taken, another instance serves it");
            System.exit(0);
            return;
        }
        // Several threads: findMedias may fetch a feed from this very server.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", MediaServer::handle);
        server.start();
        System.out.println("MediaServer on " + base);
    }

    // ---- RSS ----

    static Feed parseRss(byte[] xml, String url, String file) throws Exception {
        var doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml));
        Element root = doc.getDocumentElement();
        Element channel = child(root, "channel");
        if (!"rss".equals(root.getTagName()) || channel == null) throw new IOException("not RSS");
        List<String> feedCats = lower(children(channel, "category"));
        List<Item> items = new ArrayList<>();
        for (Element it : children(channel, "item")) {
            Element enc = child(it, "enclosure");
            if (enc == null || enc.getAttribute("url").isEmpty()) continue;
            Set<String> tags = new LinkedHashSet<>(lower(children(it, "category")));
            tags.addAll(feedCats);
            long size = 0;
            try { size = Long.parseLong(enc.getAttribute("length").trim()); } catch (NumberFormatException ignored) {}
            Instant date = null;
            try {
                date = ZonedDateTime.parse(text(it, "pubDate"), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
            } catch (Exception ignored) {}
            items.add(new Item(enc.getAttribute("url"), text(it, "title"), text(it, "description"),
                    enc.getAttribute("type"), size, date, List.copyOf(tags), url));
        }
        items.sort(NEWEST_FIRST);
        return new Feed(file, url, text(channel, "title"), text(channel, "description"), feedCats,
                items, xml);
    }

    static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element e && name.equals(e.getTagName())) out.add(e);
        return out;
    }

    static Element child(Element parent, String name) {
        List<Element> c = children(parent, name);
        return c.isEmpty() ? null : c.get(0);
    }

    static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }

    static List<String> lower(List<Element> elements) {
        return elements.stream().map(e -> e.getTextContent().trim().toLowerCase(Locale.ROOT))
                .filter(s -> !s.isEmpty()).distinct().toList();
    }

    // ---- HTTP ----

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
            if (!"GET".equals(ex.getRequestMethod())) { send(ex, 404, "text/plain", "not found"); return; }
            if (path.startsWith("/feeds/")) {
                Feed f = feedsByFile.get(path.substring("/feeds/".length()));
                if (f == null) send(ex, 404, "text/plain", "not found");
                else send(ex, 200, "application/rss+xml", f.xml());
            } else if (path.startsWith("/media/")) {
                boolean known = allItems().anyMatch(i -> i.id().endsWith(path));
                if (known) send(ex, 200, path.endsWith(".mp4") ? "video/mp4" : "audio/mpeg",
                        "stand-in media bytes".getBytes(StandardCharsets.UTF_8));
                else send(ex, 404, "text/plain", "not found");
            } else if (path.startsWith("/api/media/")) {
                String answer = api(path.substring("/api/media/".length()), q, ex);
                if (answer != null) send(ex, 200, "application/json", answer);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** Answers the JSON text, or sends an error itself and answers null. */
    static String api(String name, Map<String, List<String>> q, HttpExchange ex) throws IOException {
        int start = intParam(q, "start", 0), limit = intParam(q, "limit", 25);
        switch (name) {
            case "findMedias": {
                Feed f = fetch(param(q, "url"), ex);
                return f == null ? null : playlistJson(f, true);
            }
            case "getLatestFromFeed": {
                // A feed outside the catalogue is fetched from its url (its id), as findMedias does.
                String id = param(q, "id");
                Feed f = feedsByFile.values().stream().filter(x -> x.id().equals(id)).findFirst().orElse(null);
                if (f == null && (f = fetch(id, ex)) == null) return null;
                if (f.items().isEmpty()) { send(ex, 404, "text/plain", "no media in feed"); return null; }
                return mediaJson(f.items().get(0));
            }
            case "GetMediasByTags": {
                Set<String> wanted = q.getOrDefault("tags", List.of()).stream()
                        .map(t -> t.trim().toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
                return array(allItems().filter(i -> i.tags().stream().anyMatch(wanted::contains))
                        .sorted(NEWEST_FIRST).skip(start).limit(limit).map(MediaServer::mediaJson));
            }
            case "search": {
                String needle = param(q, "q").toLowerCase(Locale.ROOT);
                return array(allItems().filter(i -> contains(i.title(), needle) || contains(i.description(), needle))
                        .sorted(NEWEST_FIRST).skip(start).limit(limit).map(MediaServer::mediaJson));
            }
            case "getTags": {
                Map<String, Long> counts = allItems().flatMap(i -> i.tags().stream())
                        .collect(Collectors.groupingBy(t -> t, Collectors.counting()));
                return array(counts.entrySet().stream()
                        .sorted(Map.Entry.<String, Long>comparingByValue().reversed()
                                .thenComparing(Map.Entry.comparingByKey()))
                        .limit(intParam(q, "max", Integer.MAX_VALUE)).map(e -> str(e.getKey())));
            }
            case "getFeedsSlim": {
                String tag = param(q, "tag").trim().toLowerCase(Locale.ROOT);
                return array(popularFeeds().filter(f -> tag.equals("all") || f.categories().contains(tag))
                        .skip(start).limit(limit).map(f -> playlistJson(f, false)));
            }
            case "searchFeedsInfo": {
                String needle = param(q, "q").toLowerCase(Locale.ROOT);
                return array(popularFeeds().filter(f -> contains(f.title(), needle) || contains(f.description(), needle))
                        .skip(start).limit(limit).map(f -> playlistJson(f, false)));
            }
            case "incrementSubscriber": {
                String url = param(q, "url");
                int n = subscribers.merge(url, 1, Integer::sum);
                return "{\"url\":" + str(url) + ",\"subscribers\":" + n + "}";
            }
            default:
                send(ex, 404, "text/plain", "not found");
                return null;
        }
    }

    /** The feed read from its url, or null once a 502 is sent because it cannot be read. */
    static Feed fetch(String url, HttpExchange ex) throws IOException {
        try {
            HttpResponse<byte[]> r = http.send(HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(20)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
            if (r.statusCode() != 200) throw new IOException("HTTP " + r.statusCode());
            return parseRss(r.body(), url, null);
        } catch (Exception e) {
            send(ex, 502, "text/plain", "cannot read feed: " + e.getMessage());
            return null;
        }
    }

    static java.util.stream.Stream<Item> allItems() {
        return feedsByFile.values().stream().flatMap(f -> f.items().stream());
    }

    static java.util.stream.Stream<Feed> popularFeeds() {
        return feedsByFile.values().stream().sorted(
                Comparator.comparing((Feed f) -> subscribers.getOrDefault(f.id(), 0)).reversed()
                        .thenComparing(Feed::title));
    }

    static boolean contains(String text, String lowerNeedle) {
        return text.toLowerCase(Locale.ROOT).contains(lowerNeedle);
    }

    static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return out;
    }

    static String param(Map<String, List<String>> q, String name) {
        List<String> v = q.get(name);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    static int intParam(Map<String, List<String>> q, String name, int dflt) {
        try { return Math.max(0, Integer.parseInt(param(q, name).trim())); }
        catch (NumberFormatException e) { return dflt; }
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type.startsWith("text/") || type.endsWith("json") ? type + "; charset=utf-8" : type,
                body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    // ---- JSON ----

    static String mediaJson(Item i) {
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"id\":").append(str(i.id()))
          .append(",\"title\":").append(str(i.title()))
          .append(",\"description\":").append(str(i.description()))
          .append(",\"type\":").append(str(i.type()))
          .append(",\"size\":").append(i.size());
        if (i.date() != null) sb.append(",\"date\":").append(str(OUT_DATE.format(i.date())));
        sb.append(",\"playlist\":").append(str(i.playlist()))
          .append(",\"tags\":").append(array(i.tags().stream().map(MediaServer::str)));
        return sb.append("}").toString();
    }

    static String playlistJson(Feed f, boolean withMedias) {
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"id\":").append(str(f.id()))
          .append(",\"title\":").append(str(f.title()))
          .append(",\"description\":").append(str(f.description()))
          .append(",\"mediaCount\":").append(f.items().size());
        if (withMedias) sb.append(",\"medias\":").append(array(f.items().stream().map(MediaServer::mediaJson)));
        return sb.append("}").toString();
    }

    static String array(java.util.stream.Stream<String> elements) {
        return elements.collect(Collectors.joining(",", "[", "]"));
    }

    static String str(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> {
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c)); else sb.append(c);
                }
            }
        }
        return sb.append('"').toString();
    }
}
