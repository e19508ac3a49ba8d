/*
 * Stand-in for the app's backend: a small working server on the JDK's HTTP server. It answers each path that
 * the app calls, from its seed data (the JSON files in stubs/server/seed/, their keys merged) and its in-memory state. Start it with a port:
 *   java stubserver.StubServer 8800      then run the app with -Dtalnono.server=http://127.0.0.1:8800
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StubServer {
    /** One path's answer: a Map (sent as JSON), a String (sent as HTML) or a byte[] (sent as PNG). */
    public interface Route {
        Object handle(Map<String, String> params) throws Exception;
    }

    static final Gson gson = new Gson();
    public final JsonObject seed;
    final SecureRandom random = new SecureRandom();
    private final Map<String, Route> routes = new HashMap<>();
    private final HttpServer http;
    public final Accounts accounts;
    public final Catalog catalog;
    public final Papers papers;
    public final Knowledge knowledge;
    public final Members members;
    public final Videos videos;
    public final Textbook textbook;
    public final Wallet wallet;
    public final Centre centre;

    public StubServer(int port) throws IOException {
        seed = new JsonObject();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(System.getProperty("talnono.seed", "stubs/server/seed")), "*.json")) {
            for (Path file : files) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    gson.fromJson(reader, JsonObject.class).entrySet().forEach(e -> seed.add(e.getKey(), e.getValue()));
                }
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        accounts = new Accounts(this);
        catalog = new Catalog(this);
        papers = new Papers(this);
        knowledge = new Knowledge(this);
        members = new Members(this);
        videos = new Videos(this);
        textbook = new Textbook(this);
        wallet = new Wallet(this);
        centre = new Centre(this);
    }

    public StubServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    void route(String path, Route route) {
        routes.put(path.toLowerCase(), route);
    }

    static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errcode", 0);
        return m;
    }

    static Map<String, Object> fail(String errmsg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errcode", 1);
        m.put("errmsg", errmsg);
        return m;
    }

    interface Action {
        Object run(Map<String, Object> account) throws Exception;
    }

    /** Answers for the session's own account only; an unknown session gets errcode 40051, as the app expects. */
    Object user(Map<String, String> p, Action action) throws Exception {
        Map<String, Object> a = accounts.session(p.get("sessionid"));
        if (a == null || !a.get("uid").equals(p.get("uid"))) {
            Map<String, Object> m = fail("登录已失效，请重新登录");
            m.put("errcode", 40051);
            return m;
        }
        return action.run(a);
    }

    static Map<String, Object> with(String key, Object value) {
        Map<String, Object> m = ok();
        m.put(key, value);
        return m;
    }

    /** An SMS or e-mail code: "sent" by printing it on the console. */
    String newCode(String to) {
        String code = String.format("%06d", random.nextInt(1000000));
        System.out.println("[stub server] code for " + to + ": " + code);
        return code;
    }

    private void serve(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        if (text.startsWith("{")) {
            gson.fromJson(text, JsonObject.class).entrySet().forEach(e -> params.put(e.getKey(),
                    e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
        } else {
            parse(text, params);
        }
        Route route = routes.get(ex.getRequestURI().getPath().toLowerCase());
        Object answer;
        try {
            answer = route == null ? fail("no such path: " + ex.getRequestURI().getPath()) : route.handle(params);
        } catch (Exception e) {
            answer = fail("bad request: " + e);
        }
        byte[] body;
        String type;
        if (answer instanceof byte[]) {
            body = (byte[]) answer;
            type = "image/png";
        } else if (answer instanceof String) {
            body = ((String) answer).getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else {
            body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(route == null ? 404 : 200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8800).start();
        System.out.println("[stub server] listening on " + server.url());
    }
}
