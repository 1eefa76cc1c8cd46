/*
 * Stand-in for the game social server, which can't be had here: an HTTP server on 127.0.0.1 with a
 * free port, its data in stubs/data.json, doing the requests' work from that data (sign-in accepts
 * any non-empty token), plus an embedded Moquette MQTT broker whose host and port it hands out at
 * sign-in. For the example and the tests only; not part of the SDK.
 */
package com.torderio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class StubServer {
    public static final String HOST = "127.0.0.1";
    /** What a route does with a request: a JSONObject is sent as JSON, a byte[] as it is. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** A request as the routes see it; userId is the signed-in player's, null without a valid token. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final byte[] body;
        public final Map<String, String> headers = new HashMap<>();
        public String userId;

        Request(String method, String path, byte[] body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        public String query(String name, String defaultValue) {
            String value = query.get(name);
            return value == null ? defaultValue : value;
        }

        public JSONObject json() throws JSONException {
            return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    }

    private final Map<String, Handler> routes = new LinkedHashMap<>();
    /** Issued access tokens and the user each belongs to. */
    final Map<String, String> tokens = new HashMap<>();
    public final JSONObject data;
    private HttpServer http;
    private Server broker;
    private int brokerPort;

    public StubServer(String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
    }

    /** Starts the HTTP server and the broker on free ports of 127.0.0.1. */
    public StubServer start() throws IOException {
        brokerPort = freePort();
        Properties properties = new Properties();
        properties.setProperty("host", HOST);
        properties.setProperty("port", String.valueOf(brokerPort));
        properties.setProperty("websocket_port", "disabled");
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("telemetry_enabled", "false");
        properties.setProperty("persistence_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(properties));
        CoreRoutes.register(this);
        LeaderboardRoutes.register(this);
        ChatListRoutes.register(this);
        ConversationRoutes.register(this);
        http = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        broker.stopServer();
    }

    public String baseUrl() {
        return "http://" + HOST + ":" + http.getAddress().getPort();
    }

    public int brokerPort() {
        return brokerPort;
    }

    /** Adds a route: "GET /path" matches that path, "GET /path/*" every path under it. */
    public void route(String methodAndPath, Handler handler) {
        routes.put(methodAndPath, handler);
    }

    /** Signs a user in: a new access token for them. */
    public synchronized String issueToken(String userId) {
        String token = "tr-" + userId + "-" + (tokens.size() + 1);
        tokens.put(token, userId);
        return token;
    }

    public synchronized void revokeToken(String token) {
        tokens.remove(token);
    }

    public static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("status", true).put("errorCode", 0).put("data", data);
    }

    public static JSONObject refused(int errorCode, String message) throws JSONException {
        return new JSONObject().put("status", false).put("errorCode", errorCode).put("message", message);
    }

    /** The object of an array whose key has this value, or null. */
    public static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && value.equals(item.optString(key))) {
                return item;
            }
        }
        return null;
    }

    /**
     * One page of an array: count items after the cursor (an index; "" is the first page), with
     * the next cursor. Past the end the page is empty, so a client that pages while pages are
     * full stops there.
     */
    public static JSONObject page(JSONArray items, String cursor, int count, String key) throws JSONException {
        int start = cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
        JSONArray page = new JSONArray();
        for (int i = start; i < Math.min(items.length(), start + count); i++) {
            page.put(items.get(i));
        }
        return new JSONObject().put(key, page).put("count", page.length()).put("cursor", String.valueOf(start + page.length()));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Object result;
        int code = 200;
        try {
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), readAll(exchange.getRequestBody()));
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    request.query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
            exchange.getRequestHeaders().forEach((name, values) -> request.headers.put(name.toLowerCase(), values.get(0)));
            Handler handler = findRoute(request.method + " " + request.path);
            synchronized (this) {
                request.userId = tokens.get(request.query("access_token", ""));
                if (handler == null) {
                    code = 404;
                    result = refused(404, "Not found: " + request.path);
                } else {
                    result = handler.handle(request);
                }
            }
        } catch (Exception e) {
            code = 500;
            result = "{\"status\":false,\"errorCode\":500,\"message\":\"" + e + "\"}";
        }
        byte[] body = result instanceof byte[] ? (byte[]) result : result.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", result instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Handler findRoute(String key) {
        Handler handler = routes.get(key);
        for (Map.Entry<String, Handler> route : routes.entrySet()) {
            String pattern = route.getKey();
            if (handler == null && pattern.endsWith("/*") && key.startsWith(pattern.substring(0, pattern.length() - 1))) {
                handler = route.getValue();
            }
        }
        return handler;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName(HOST))) {
            return socket.getLocalPort();
        }
    }
}
