// Stand-in for the 狼族 server, which can't be had here: a small JDK-only HTTP server that keeps
// messages in memory. Start: java stubs/langzu-server/LangZuServer.java <port> <token> <versionCode> <apkUrl>
//   GET  /api/notify/poll?since=<ms>  (Authorization: Bearer <token>) → {"serverTime", "items": [...]}
//   POST /api/notify/send  form fields sessionId, senderName, text → stores a message stamped now
//   GET  /api/app/version  → {"versionCode", "url"}
//   GET  /                 → a plain page
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LangZuServer {

    record Message(String sessionId, String senderName, String text, long createdAt) {}

    private static final List<Message> MESSAGES = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String token = args[1];
        String version = "{\"versionCode\": " + Long.parseLong(args[2]) + ", \"url\": " + quote(args[3]) + "}";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/notify/poll", ex -> {
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, "application/json", "{\"error\": \"unauthorized\"}");
                return;
            }
            long since = Long.parseLong(form(ex.getRequestURI().getRawQuery()).getOrDefault("since", "0"));
            StringBuilder items = new StringBuilder();
            synchronized (MESSAGES) {
                for (Message m : MESSAGES) {
                    if (m.createdAt() <= since) continue;
                    if (items.length() > 0) items.append(", ");
                    items.append("{\"sessionId\": ").append(quote(m.sessionId()))
                            .append(", \"senderName\": ").append(quote(m.senderName()))
                            .append(", \"text\": ").append(quote(m.text()))
                            .append(", \"createdAt\": ").append(m.createdAt()).append('}');
                }
            }
            send(ex, 200, "application/json",
                    "{\"serverTime\": " + System.currentTimeMillis() + ", \"items\": [" + items + "]}");
        });
        server.createContext("/api/notify/send", ex -> {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "POST only");
                return;
            }
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (MESSAGES) {
                // Stamps stay strictly increasing, so two messages in one millisecond are both new.
                long now = System.currentTimeMillis();
                if (!MESSAGES.isEmpty()) now = Math.max(now, MESSAGES.get(MESSAGES.size() - 1).createdAt() + 1);
                MESSAGES.add(new Message(f.getOrDefault("sessionId", ""), f.getOrDefault("senderName", ""),
                        f.getOrDefault("text", ""), now));
            }
            send(ex, 200, "application/json", "{\"ok\": true}");
        });
        server.createContext("/api/app/version", ex -> send(ex, 200, "application/json", version));
        server.createContext("/", ex -> send(ex, 200, "text/html; charset=utf-8",
                "<!doctype html><title>狼族</title><p>狼族 stand-in server</p>"));
        server.start();
        System.out.println("LangZuServer on http://127.0.0.1:" + port);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
