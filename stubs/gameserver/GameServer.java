// Stand-in for the game's login server and its order server, which can't be had here: one small
// HTTP server on 127.0.0.1 that accepts only the uapi key and secret it was started with.
// POST /login: {"status":"ok","ext":...} when uid and session are given, else a refusal.
// POST /order: {"status":"ok","data":{"order_id":...}}, a new id each time, when the order's fields
// are given, else a refusal.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    private static final String[] ORDER_FIELDS = {"order_type", "money", "user_id", "game_user_id",
            "game_server_id", "product_id", "product_name"};

    private final HttpServer mServer;
    private final String mUApiKey;
    private final String mUApiSecret;
    private final AtomicLong mNextOrder = new AtomicLong(System.currentTimeMillis());
    /** The last order request's form and the last order id given, for tests. */
    public volatile Map<String, String> lastOrder;
    public volatile String lastOrderId;

    /** Starts serving on 127.0.0.1 at port; 0 takes a free one. */
    public GameServer(int port, String uApiKey, String uApiSecret) throws IOException {
        mUApiKey = uApiKey;
        mUApiSecret = uApiSecret;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/login", this::login);
        mServer.createContext("/order", this::order);
        mServer.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        JSONObject reply = new JSONObject();
        try {
            if (accepted(form, "uid", "session")) {
                JSONObject ext = new JSONObject().put("channel", form.get("channel")).put("uid", form.get("uid"));
                reply.put("status", "ok").put("ext", ext.toString());
            } else {
                reply.put("status", "fail");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, reply);
    }

    private void order(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        lastOrder = form;
        JSONObject reply = new JSONObject();
        try {
            if (accepted(form, ORDER_FIELDS)) {
                lastOrderId = Long.toString(mNextOrder.incrementAndGet());
                reply.put("status", "ok").put("data", new JSONObject().put("order_id", lastOrderId));
            } else {
                reply.put("status", "fail");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, reply);
    }

    private boolean accepted(Map<String, String> form, String... fields) {
        if (!mUApiKey.equals(form.get("uapi_key")) || !mUApiSecret.equals(form.get("uapi_secret"))) {
            return false;
        }
        for (String field : fields) {
            String value = form.get(field);
            if (value == null || value.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, JSONObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
