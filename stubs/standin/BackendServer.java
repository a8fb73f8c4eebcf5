/*
 * Construction loads seed.json into one JsonObject of named tables and lets Routes register
 * handlers; start binds an HttpServer to a free loopback port and publishes its URL through a
 * system property that stop clears. Each exchange is logged and given a user id from its session
 * cookie. Routes are then tried in registration order: a null method matches any method, the regex
 * must match the whole raw path, and the first match answers. Handlers run one at a time under the
 * server's lock, a thrown exception gives 500, and no match gives 404. Raw reply bytes are sent as
 * given, JSON is serialized and encrypted unless marked plain, and an empty body is sent with
 * length -1.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sylavio.util.CipherUtil;
import com.sylavio.util.SecretHolder;
import com.sylavio.util.network.HttpClientHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend (a game community's server, not rebuilt): a small HTTP server on
 * 127.0.0.1 that answers the app's requests from in-memory data loaded from seed.json, doing the
 * work for real: paging, keyword search, keeping what the app posts, a session cookie after login.
 * Requests are routed on the path alone; replies are the {code, msg, result[, page]} envelope,
 * encrypted with the protocol's CipherUtil as the app expects. start() points the app at it.
 */
public class BackendServer {
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    public static final String SESSION_COOKIE = "session";

    public final Gson gson = new Gson();
    public final JsonObject data;
    private final Map<String, Long> sessions = new HashMap<String, Long>();
    private final List<Route> routes = new ArrayList<Route>();
    private final List<String> log = new ArrayList<String>();
    /**
     * Bytes the app stored (uploads), by path.
     */
    public final Map<String, byte[]> stored = new HashMap<String, byte[]>();
    private HttpServer server;

    public BackendServer() {
        data = new JsonObject();
        load("seed.json");
        Routes.register(this);
    }

    /**
     * Adds the tables of a seed file (next to this class) to the data.
     */
    public void load(String seed) {
        InputStream in = BackendServer.class.getResourceAsStream(seed);
        JsonObject tables = new JsonParser().parse(new InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> table : tables.entrySet()) {
            data.add(table.getKey(), table.getValue());
        }
    }

    /**
     * Starts a server on a free port of this machine and points the app's requests at it.
     */
    public static BackendServer start() throws IOException {
        BackendServer backend = new BackendServer();
        backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        backend.server.createContext("/", backend::serve);
        backend.server.setExecutor(Executors.newCachedThreadPool());
        backend.server.start();
        System.setProperty(HttpClientHolder.SERVER_SETTING, "http://127.0.0.1:" + backend.server.getAddress().getPort());
        return backend;
    }

    public void stop() {
        System.clearProperty(HttpClientHolder.SERVER_SETTING);
        server.stop(0);
    }

    public void route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    /**
     * The requests served so far, as "METHOD path", oldest first.
     */
    public synchronized List<String> requests() {
        return new ArrayList<String>(log);
    }

    public JsonArray table(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    public JsonObject find(String table, String key, long value) {
        for (JsonElement e : table(table)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsLong() == value) {
                return o;
            }
        }
        return null;
    }

    /**
     * The signed-in user's record, or null when the request carries no session.
     */
    public JsonObject currentUser(Request request) {
        return request.userId == 0 ? null : find("users", "userId", request.userId);
    }

    public synchronized String newSession(long userId) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, userId);
        return id;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange, readBytes(exchange.getRequestBody()));
        synchronized (this) {
            log.add(request.method + " " + request.path);
            String session = request.cookies.get(SESSION_COOKIE);
            if (session != null && sessions.containsKey(session)) {
                request.userId = sessions.get(session);
            }
        }
        Reply reply = null;
        try {
            synchronized (this) {
                for (Route route : routes) {
                    Matcher m = route.pattern.matcher(request.path);
                    if ((route.method == null || route.method.equals(request.method)) && m.matches()) {
                        request.match = m;
                        reply = route.handler.handle(request);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500);
        }
        if (reply == null) {
            reply = Reply.status(404);
        }
        for (String cookie : reply.cookies) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }
        byte[] body = reply.bytes != null ? reply.bytes
                : reply.json != null ? encode(reply.json, reply.plain) : new byte[0];
        if (reply.contentType != null) {
            exchange.getResponseHeaders().add("Content-Type", reply.contentType);
        }
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private byte[] encode(Object json, boolean plain) throws IOException {
        String text = json instanceof String ? (String) json : gson.toJson(json);
        return (plain ? text : CipherUtil.encrypt(text, SecretHolder.getSecret())).getBytes("UTF-8");
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * One request: path, query and form parameters, cookies, and the signed-in user (0 when none).
     */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new HashMap<String, String>();
        public final Map<String, String> cookies = new HashMap<String, String>();
        public final String body;
        /**
         * The body as it came, for binary uploads (multipart, a PUT of a file).
         */
        public final byte[] rawBody;
        private final HttpExchange exchange;
        public Matcher match;
        public long userId;

        Request(HttpExchange exchange, byte[] rawBody) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getRawPath();
            this.rawBody = rawBody;
            this.body = new String(rawBody, "UTF-8");
            parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(body);
            }
            List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
            if (cookieHeaders != null) {
                for (String header : cookieHeaders) {
                    for (String pair : header.split(";")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) {
                            cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                        }
                    }
                }
            }
        }

        private void parse(String query) throws IOException {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.put(key, value);
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String group(int i) {
            return match.group(i);
        }

        public long longGroup(int i) {
            return Long.parseLong(match.group(i));
        }

        public int intGroup(int i) {
            return Integer.parseInt(match.group(i));
        }

        public String param(String name) {
            return params.get(name);
        }

        /**
         * The parameter as a number; fallback when it is missing or not a number.
         */
        public long longParam(String name, long fallback) {
            try {
                return Long.parseLong(params.get(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }
}
