package endpoints;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.kx.c;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the servers the app talks to, which can't be had here: the Turk server (users,
 * passwords and FCM tokens) on port 5000 and the KDB server (signature samples) on port 5001,
 * as in sharedStrings' base URLs. It keeps everything in memory. num_of_sigs is the system
 * property stub.num_of_sigs, 15 unless told otherwise.
 */
public class StubServer {

    /** user_id to that user's FCM token. */
    public static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** user_id + "/" + sig_uuid to the samples posted, each decoded into a kdb+ table. */
    public static final Map<String, List<c.Flip>> samples = new ConcurrentHashMap<>();

    private static final Gson gson = new Gson();
    private static boolean started;

    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        HttpServer turk = HttpServer.create(new InetSocketAddress(5000), 0);
        turk.createContext("/register_user", handler(StubServer::registerUser));
        turk.createContext("/delete_user", handler(StubServer::deleteUser));
        turk.createContext("/register_fcm", handler(StubServer::registerFcm));
        turk.createContext("/update_FCM_token", handler(StubServer::updateFcmToken));
        turk.start();
        HttpServer kdb = HttpServer.create(new InetSocketAddress(5001), 0);
        kdb.createContext("/process_samples", handler(StubServer::processSamples));
        kdb.start();
        started = true;
    }

    /** A reply: its HTTP status and the object sent as JSON. */
    private static class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private interface Endpoint {
        Reply serve(Map<String, String> params, String body) throws Exception;
    }

    private static HttpHandler handler(final Endpoint endpoint) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                Reply reply;
                try (InputStream in = ex.getRequestBody()) {
                    String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
                    if ("application/x-www-form-urlencoded".equals(contentType(ex))) {
                        params.putAll(parse(body));
                    }
                    reply = endpoint.serve(params, body);
                } catch (Exception e) {
                    reply = new Reply(400, e.toString());
                }
                byte[] out = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(reply.status, out.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
                System.out.println("stub server: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
                        + " -> " + reply.status + " " + new String(out, StandardCharsets.UTF_8));
            }
        };
    }

    private static String contentType(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        return type == null ? "" : type.split(";")[0].trim();
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static Reply error(String message) {
        Map<String, String> body = new HashMap<>();
        body.put("error", message);
        return new Reply(200, body);
    }

    private static Reply registerUser(Map<String, String> params, String body) {
        String userId = params.getOrDefault("user_id", "");
        if (userId.isEmpty()) {
            return error("user_id is empty");
        }
        if (tokens.containsKey(userId)) {
            return error("user_id " + userId + " is already registered");
        }
        tokens.put(userId, params.getOrDefault("token", ""));
        Map<String, Object> user = new HashMap<>();
        user.put("user_id", userId);
        user.put("password", UUID.randomUUID().toString().substring(0, 8));
        user.put("num_of_sigs", Integer.getInteger("stub.num_of_sigs", 15));
        user.put("sigUUID", UUID.randomUUID().toString());
        return new Reply(200, user);
    }

    private static Reply deleteUser(Map<String, String> params, String body) {
        String userId = params.get("user_id");
        if (userId == null || tokens.remove(userId) == null) {
            return new Reply(404, "unknown user_id: " + userId);
        }
        return new Reply(200, "deleted " + userId);
    }

    private static Reply registerFcm(Map<String, String> params, String body) {
        JsonObject reg = gson.fromJson(body, JsonObject.class);
        tokens.put(reg.get("user_id").getAsString(), reg.get("token").getAsString());
        return new Reply(200, "registered");
    }

    private static Reply updateFcmToken(Map<String, String> params, String body) {
        JsonObject upd = gson.fromJson(body, JsonObject.class);
        String userId = upd.get("user_id").getAsString();
        if (tokens.replace(userId, upd.get("token").getAsString()) == null) {
            return new Reply(404, "unknown user_id: " + userId);
        }
        return new Reply(200, "updated");
    }

    private static Reply processSamples(Map<String, String> params, String body) throws Exception {
        JsonObject payload = gson.fromJson(params.get("payload"), JsonObject.class);
        byte[][] serialized = gson.fromJson(payload.get("samples"), byte[][].class);
        List<c.Flip> tables = new ArrayList<>();
        int rows = 0;
        for (byte[] sample : serialized) {
            c.Flip table = (c.Flip) new c().deserialize(sample);
            tables.add(table);
            rows += table.y.length == 0 ? 0 : Array.getLength(table.y[0]);
        }
        samples.put(payload.get("user_id").getAsString() + "/" + payload.get("sig_uuid").getAsString(), tables);
        return new Reply(200, "stored " + tables.size() + " samples, " + rows + " rows");
    }
}
