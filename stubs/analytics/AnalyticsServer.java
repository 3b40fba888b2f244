/*
 * Stand-in for the SDK's analytics back end, which can't be had here: a small HTTP server on
 * 127.0.0.1 that takes GET api/analytics/v1/track/event, records each event (eventName, the
 * eventParams JSON parsed, kbName, accountName and the request headers), prints it and answers
 * {} or {"Error": "<reason>"}.
 * Run: java -cp <gson jar> stubs/analytics/AnalyticsServer.java PORT   (see README)
 */
package analytics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalyticsServer {

    public static final String PATH = "/api/analytics/v1/track/event";

    /** One recorded event: every query parameter with all its values, the parsed eventParams and the headers. */
    public static class TrackedEvent {
        public final Map<String, List<String>> query;
        public final JsonObject eventParams;
        public final Map<String, List<String>> headers;

        TrackedEvent(Map<String, List<String>> query, JsonObject eventParams, Map<String, List<String>> headers) {
            this.query = query;
            this.eventParams = eventParams;
            this.headers = headers;
        }

        public String eventName() {
            return query.get("eventName").get(0);
        }

        @Override
        public String toString() {
            return "event " + eventName() + " kbName=" + query.get("kbName") + " accountName=" + query.get("accountName")
                    + " params=" + eventParams + " headers=" + headers;
        }
    }

    public final List<TrackedEvent> events = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public AnalyticsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"Error\": \"only GET is served\"}");
            return;
        }
        Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String error = null;
        JsonObject params = null;
        if (!query.containsKey("eventName")) {
            error = "eventName is missing";
        } else if (!query.containsKey("eventParams")) {
            error = "eventParams is missing";
        } else {
            try {
                JsonElement parsed = JsonParser.parseString(query.get("eventParams").get(0));
                if (parsed.isJsonObject()) params = parsed.getAsJsonObject();
                else error = "eventParams is not a JSON object";
            } catch (RuntimeException e) {
                error = "eventParams is not JSON: " + e.getMessage();
            }
        }
        if (error != null) {
            JsonObject body = new JsonObject();
            body.addProperty("Error", error);
            answer(exchange, 200, body.toString());
            return;
        }
        TrackedEvent event = new TrackedEvent(query, params, new LinkedHashMap<>(exchange.getRequestHeaders()));
        events.add(event);
        System.out.println(event);
        answer(exchange, 200, "{}");
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        AnalyticsServer server = new AnalyticsServer(Integer.parseInt(args[0]));
        System.out.println("analytics stand-in listening on http://127.0.0.1:" + server.port() + PATH);
    }
}
