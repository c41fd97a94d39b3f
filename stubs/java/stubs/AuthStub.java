/*
 * Stand-in for PlayTalk's sign-in API (https://auth.example/api). Users, announcements and the game
 * server come from stubs/auth/data.json. Tokens and launcher codes are made per request and kept in
 * memory: a wrong password is refused, an unknown token gets 401 and a launcher code works once.
 * Launcher logs are appended to target/stub-launcher-logs.jsonl.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class AuthStub {
    static final File RECEIVED_LOGS = new File("target/stub-launcher-logs.jsonl");
    private static final Gson GSON = new Gson();

    private final JsonObject data;
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> codes = new ConcurrentHashMap<>();

    AuthStub(File dataFile) throws IOException {
        data = GSON.fromJson(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8),
                JsonObject.class);
    }

    void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        switch (route) {
            case "POST /api/v1/auth/login":
                login(exchange);
                return;
            case "GET /api/v1/auth/me":
                JsonObject me = bearerUser(exchange);
                if (me != null) reply(exchange, 200, envelope(publicUser(me)));
                return;
            case "GET /api/v1/announcements":
                if (bearerUser(exchange) == null) return;
                JsonObject feed = new JsonObject();
                feed.add("items", data.get("announcements"));
                reply(exchange, 200, envelope(feed));
                return;
            case "POST /api/v1/minecraft/launcher/auth/start":
                JsonObject user = bearerUser(exchange);
                if (user == null) return;
                String code = UUID.randomUUID().toString().replace("-", "");
                codes.put(code, user);
                JsonObject start = new JsonObject();
                start.addProperty("deep_link", "playtalk://auth?code=" + code);
                reply(exchange, 200, envelope(start));
                return;
            case "POST /api/v1/minecraft/launcher/auth/exchange":
                exchangeCode(exchange);
                return;
            case "GET /api/v1/minecraft/launcher/config":
                JsonObject config = new JsonObject();
                config.add("server", data.get("server"));
                reply(exchange, 200, envelope(config));
                return;
            case "POST /api/v1/minecraft/launcher/logs":
                receiveLog(exchange);
                return;
            default:
                reply(exchange, 404, message("Not found"));
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        JsonObject body = GSON.fromJson(StubServers.readBody(exchange), JsonObject.class);
        String phone = body != null && body.has("phone") ? body.get("phone").getAsString() : "";
        String password = body != null && body.has("password") ? body.get("password").getAsString() : "";
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (!phone.equals(user.get("phone").getAsString())) continue;
            if (!password.equals(user.get("password").getAsString())) break;
            if (!user.get("verified").getAsBoolean()) {
                reply(exchange, 403, message("Verify your phone number first."));
                return;
            }
            reply(exchange, 200, envelope(session(user)));
            return;
        }
        reply(exchange, 422, message("The phone number or password is incorrect."));
    }

    private void exchangeCode(HttpExchange exchange) throws IOException {
        JsonObject body = GSON.fromJson(StubServers.readBody(exchange), JsonObject.class);
        String code = body != null && body.has("code") ? body.get("code").getAsString() : "";
        JsonObject user = codes.remove(code);
        if (user == null) {
            reply(exchange, 422, message("This sign-in link has expired."));
            return;
        }
        reply(exchange, 200, envelope(session(user)));
    }

    private void receiveLog(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && !tokens.containsKey(authorization.replaceFirst("^Bearer ", ""))) {
            reply(exchange, 401, message("Unauthenticated."));
            return;
        }
        JsonObject record = new JsonObject();
        record.addProperty("authorization", authorization);
        record.addProperty("client_token", exchange.getRequestHeaders().getFirst("X-Launcher-Client-Token"));
        record.add("body", GSON.fromJson(StubServers.readBody(exchange), JsonObject.class));
        synchronized (RECEIVED_LOGS) {
            try (Writer out = new FileWriter(RECEIVED_LOGS, StandardCharsets.UTF_8, true)) {
                out.write(record + "\n");
            }
        }
        JsonObject created = new JsonObject();
        created.addProperty("id", UUID.randomUUID().toString());
        reply(exchange, 201, envelope(created));
    }

    /** A new token for the user, with the user in the reply's shape. */
    private JsonObject session(JsonObject user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        JsonObject session = new JsonObject();
        session.addProperty("access_token", token);
        session.add("user", publicUser(user));
        return session;
    }

    /** Null after answering 401 when the bearer token is missing or unknown. */
    private JsonObject bearerUser(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject user = header == null ? null : tokens.get(header.replaceFirst("^Bearer ", ""));
        if (user == null) reply(exchange, 401, message("Unauthenticated."));
        return user;
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        copy.remove("verified");
        return copy;
    }

    private static JsonObject envelope(JsonElement content) {
        JsonObject reply = new JsonObject();
        reply.add("data", content);
        return reply;
    }

    private static JsonObject message(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("message", text);
        return reply;
    }

    private static void reply(HttpExchange exchange, int code, JsonObject body) throws IOException {
        StubServers.send(exchange, code, body.toString());
    }
}
