/*
 * Talks to the PlayTalk auth API over blocking HttpURLConnection calls and turns its JSON replies
 * into Session and FeedItem values. Each public entry point (password login, launcher-code
 * exchange, token check, feed load) validates its input and builds a URL from
 * PlayTalkConfig.resolvedAuthApiBase(). It then hands off to one of three request helpers that
 * follow the same pattern: send, read the body, disconnect, then map the status to IOException for
 * server or transport trouble or to AuthException for credential or session problems. Replies go
 * through extractUser and sessionFromUser, which accept several response shapes. Only constants
 * are held, and callers must run these methods off the main thread.
 */
package net.telvira.pojavlaunch;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * PlayTalk login helper: signs in against the configured auth API, restores sessions
 * and loads the launcher feed.
 */
public final class PlayTalkAuth {

    private static final String TAG = "PlayTalkAuth";
    private static final int TIMEOUT_MS = 20_000;
    /**
     * Accepts 3 to 16 ASCII letters, digits or underscores; a server username matching this is
     * used unchanged, e.g. "Steve_01" passes while "ab" or "Mr Smith" does not.
     */
    private static final Pattern MC_USERNAME = Pattern.compile("^[a-zA-Z0-9_]{3,16}$");

    /**
     * Immutable result of a successful login or token check; token is the bearer value later sent
     * by fetchMe and fetchLauncherFeed, and when built here minecraftUsername is derived by
     * resolveMinecraftUsername rather than read directly.
     */
    public static final class Session {
        public final String token;
        public final int userId;
        public final String siteName;
        public final String phone;
        public final String minecraftUsername;

        Session(@NonNull String token, int userId, @NonNull String siteName, @NonNull String phone, @NonNull String minecraftUsername) {
            this.token = token;
            this.userId = userId;
            this.siteName = siteName;
            this.phone = phone;
            this.minecraftUsername = minecraftUsername;
        }
    }

    /**
     * One normalized feed entry; when built by normalizeFeedItems, type is either "notification"
     * or "event", and missing fields are empty strings rather than null.
     */
    public static final class FeedItem {
        public final String type;
        public final String title;
        public final String body;
        public final String date;

        public FeedItem(@NonNull String type, @NonNull String title, @NonNull String body, @NonNull String date) {
            this.type = type;
            this.title = title;
            this.body = body;
            this.date = date;
        }
    }

    /**
     * Signals a rejected credential, an expired session or bad input, as opposed to IOException
     * for network, 5xx or unparsable replies. httpCode is the HTTP status, or 400/401 for input
     * rejected before any request is sent. The message is either a short code such as "expired" or
     * "verify_phone" or text taken from the server reply.
     */
    public static final class AuthException extends Exception {
        public final int httpCode;

        public AuthException(@NonNull String message, int httpCode) {
            super(message);
            this.httpCode = httpCode;
        }
    }

    private PlayTalkAuth() {
    }

    @WorkerThread
    @NonNull
    public static Session login(@NonNull Context context, @NonNull String phone, @NonNull String password)
        throws AuthException, IOException {
        // Gson serialization handles quoting and escaping of the phone and password values in the
        // JSON body.
        JsonObject payload = new JsonObject();
        payload.addProperty("phone", phone);
        payload.addProperty("password", password);
        String body = Tools.GLOBAL_GSON.toJson(payload);
        return loginOnce(context, PlayTalkConfig.resolvedAuthApiBase() + "/v1/auth/login", body);
    }

    @WorkerThread
    @NonNull
    public static Session exchangeLauncherCode(@NonNull Context context, @Nullable String code)
        throws AuthException, IOException {
        // A null or blank code fails with 400 before any network call; otherwise the trimmed code
        // is posted with the value from PlayTalkClientToken.getOrCreate().
        if (code == null || code.trim().isEmpty()) {
            throw new AuthException("missing_code", 400);
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("code", code.trim());
        payload.addProperty("client_token", PlayTalkClientToken.getOrCreate());
        String body = Tools.GLOBAL_GSON.toJson(payload);
        return loginOnce(context, PlayTalkConfig.resolvedAuthApiBase() + PlayTalkConfig.LAUNCHER_AUTH_EXCHANGE_PATH, body);
    }

    /**
     * Rebuilds a Session from the current user record; the returned Session carries the trimmed
     * token passed in, because the reply is not read for a new token.
     */
    @WorkerThread
    @NonNull
    public static Session fetchMe(@NonNull Context context, @Nullable String token)
        throws AuthException, IOException {
        if (token == null || token.trim().isEmpty()) {
            throw new AuthException("missing_token", 401);
        }
        return getMeOnce(context, PlayTalkConfig.resolvedAuthApiBase() + "/v1/auth/me", token.trim());
    }

    @WorkerThread
    @NonNull
    public static List<FeedItem> fetchLauncherFeed(@NonNull Context context, @Nullable String token)
        throws AuthException, IOException {
        // A null or blank token is treated as an expired session (401) without contacting the
        // server.
        if (token == null || token.trim().isEmpty()) {
            throw new AuthException("missing_token", 401);
        }
        return fetchFeedOnce(context, PlayTalkConfig.resolvedAuthApiBase() + PlayTalkConfig.LAUNCHER_FEED_PATH, token.trim());
    }

    /**
     * Status mapping: 5xx gives IOException, 401/403 give AuthException("expired"), and any other
     * non-200 gives IOException, so a 404 is not treated as a login problem. Only after that is
     * the body checked and parsed.
     */
    @NonNull
    private static List<FeedItem> fetchFeedOnce(@NonNull Context context, @NonNull String urlString, @NonNull String token)
        throws AuthException, IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + token);

        int code = connection.getResponseCode();
        // For status 400 and above getInputStream throws, so the error stream is read instead; it
        // may be null, which readStream turns into an empty string.
        String body = readStream(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
        connection.disconnect();

        if (code >= 500) {
            throw new IOException("Feed server HTTP " + code);
        }
        if (code == 401 || code == 403) {
            throw new AuthException("expired", code);
        }
        if (code != 200) {
            throw new IOException("Feed request failed (" + code + ")");
        }
        // A body starting with '<' is HTML or XML rather than JSON, so it is rejected before
        // parsing.
        if (body == null || body.trim().isEmpty() || body.trim().startsWith("<")) {
            throw new IOException("Feed server returned a non-JSON response (" + code + ")");
        }

        JsonObject json = parseObject(body);
        return normalizeFeedItems(json);
    }

    /**
     * Accepts several envelope shapes: the list may sit under items, events or notifications,
     * inside a data object or at the top level, or data itself may be the array. The first match
     * in that order wins; for example, with both events and notifications present, only events are
     * used. Returns an empty list, never null, for a null root or when no array is found.
     */
    @NonNull
    static List<FeedItem> normalizeFeedItems(@Nullable JsonObject json) {
        List<FeedItem> items = new ArrayList<>();
        if (json == null) {
            return items;
        }
        JsonObject data = objectOrNull(json.get("data"));
        // For example, with {"data":{"events":[...]}} the lookups run inside data; without a data
        // object they run on the root.
        JsonObject source = data != null ? data : json;
        JsonArray events = arrayOrNull(source.get("items"));
        if (events == null) {
            events = arrayOrNull(source.get("events"));
        }
        if (events == null) {
            events = arrayOrNull(source.get("notifications"));
        }
        if (events == null) {
            // Covers {"data":[...]}: objectOrNull returned null for that array, so source is the
            // root and data is taken as the list itself.
            events = arrayOrNull(json.get("data"));
        }
        if (events == null && source != null) {
            JsonArray dataEvents = arrayOrNull(source.get("events"));
            JsonArray dataNotifications = arrayOrNull(source.get("notifications"));
            if (dataEvents != null || dataNotifications != null) {
                JsonArray merged = new JsonArray();
                if (dataEvents != null) {
                    for (JsonElement el : dataEvents) {
                        merged.add(el);
                    }
                }
                if (dataNotifications != null) {
                    for (JsonElement el : dataNotifications) {
                        merged.add(el);
                    }
                }
                events = merged;
            }
        }
        if (events == null) {
            return items;
        }

        for (JsonElement element : events) {
            // Elements that are not JSON objects are skipped silently.
            JsonObject item = objectOrNull(element);
            if (item == null) {
                continue;
            }
            String type = stringOrEmpty(item.get("type"));
            // Any type other than exactly "notification", including a missing one, becomes
            // "event".
            if (!"notification".equals(type)) {
                type = "event";
            }
            // Fallback chains: title from title then name; body from body, message, then
            // description; date from date, created_at, then createdAt. The date stays a raw string
            // and is not parsed.
            String title = firstNonEmpty(stringOrEmpty(item.get("title")), stringOrEmpty(item.get("name")));
            String body = firstNonEmpty(stringOrEmpty(item.get("body")), stringOrEmpty(item.get("message")));
            body = firstNonEmpty(body, stringOrEmpty(item.get("description")));
            String date = firstNonEmpty(stringOrEmpty(item.get("date")), stringOrEmpty(item.get("created_at")));
            date = firstNonEmpty(date, stringOrEmpty(item.get("createdAt")));
            items.add(new FeedItem(type, title, body, date));
        }
        return items;
    }

    @Nullable
    private static JsonArray arrayOrNull(@Nullable JsonElement element) {
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    /**
     * Unlike loginOnce, 401/403 are checked before the body, so an expired token becomes
     * AuthException even when the body is empty or HTML. Any other non-200 reply with a JSON body
     * becomes AuthException carrying the server message or "Session expired".
     */
    @NonNull
    private static Session getMeOnce(@NonNull Context context, @NonNull String urlString, @NonNull String token)
        throws AuthException, IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + token);

        int code = connection.getResponseCode();
        String body = readStream(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
        connection.disconnect();

        if (code >= 500) {
            throw new IOException("Auth server HTTP " + code);
        }
        if (code == 401 || code == 403) {
            throw new AuthException("expired", code);
        }
        if (body == null || body.trim().isEmpty() || body.trim().startsWith("<")) {
            throw new IOException("Auth server returned a non-JSON response (" + code + ")");
        }

        JsonObject json = parseObject(body);
        if (code != 200) {
            throw new AuthException(extractMessage(json, "Session expired"), code);
        }

        JsonObject user = extractUser(json);
        // extractUser returns null only when there is neither a data object nor a top-level user
        // object.
        if (user == null) {
            throw new AuthException(extractMessage(json, "Session expired"), code);
        }
        return sessionFromUser(user, token);
    }

    /**
     * Shared by password login and code exchange. Fixed-length streaming sends the Content-Length
     * up front instead of buffering the body, and the body must be fully written before
     * getResponseCode is called.
     */
    @NonNull
    private static Session loginOnce(@NonNull Context context, @NonNull String urlString, @NonNull String body)
        throws AuthException, IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(bytes.length);
        // Closing the stream via try-with-resources completes the request body.
        try (OutputStream os = connection.getOutputStream()) {
            os.write(bytes);
        }

        int code = connection.getResponseCode();
        String responseBody = readStream(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
        connection.disconnect();

        if (code >= 500) {
            throw new IOException("Auth server HTTP " + code);
        }
        // The body is checked before any status other than 5xx, so a 403 with an HTML or empty
        // body becomes IOException rather than verify_phone.
        if (responseBody == null || responseBody.trim().isEmpty() || responseBody.trim().startsWith("<")) {
            throw new IOException("Auth server returned a non-JSON response (" + code + ")");
        }

        JsonObject json = parseObject(responseBody);
        // Every 403 maps to the fixed message "verify_phone", whatever the body says, so callers
        // can match on that string.
        if (code == 403) {
            throw new AuthException("verify_phone", code);
        }
        // Both 200 and 201 count as success.
        if (code != 200 && code != 201) {
            throw new AuthException(extractMessage(json, "Login failed"), code);
        }

        // The token is read only from a data object, so a successful status without data still
        // fails with the server message or "Login failed".
        JsonObject data = objectOrNull(json.get("data"));
        if (data == null) {
            throw new AuthException(extractMessage(json, "Login failed"), code);
        }

        String token = extractToken(data);
        JsonObject user = extractUser(json);
        // Both a user object and a non-empty token are required.
        if (user == null || token.isEmpty()) {
            throw new AuthException(extractMessage(json, "Login failed"), code);
        }

        Session session = sessionFromUser(user, token);
        // Logs only the user id and Minecraft name, not the token or phone.
        Log.i(TAG, "Logged in userId=" + session.userId + " mc=" + session.minecraftUsername);
        return session;
    }

    /**
     * The id is read as an int when it is a primitive, otherwise 0. siteName tries full_name, then
     * name, then profile.first_name, then ""; for example {"id":7,"name":"Ann"} gives userId 7 and
     * siteName "Ann".
     */
    @NonNull
    private static Session sessionFromUser(@NonNull JsonObject user, @NonNull String token) {
        int userId = user.has("id") && user.get("id").isJsonPrimitive() ? user.get("id").getAsInt() : 0;
        String siteName = firstNonEmpty(
            stringOrEmpty(user.get("full_name")),
            firstNonEmpty(stringOrEmpty(user.get("name")), nestedName(user))
        );
        // Missing phone becomes an empty string, keeping Session fields non-null.
        String phone = firstNonEmpty(stringOrEmpty(user.get("phone")), "");
        String mcUsername = resolveMinecraftUsername(user, siteName, userId);
        return new Session(token, userId, siteName, phone, mcUsername);
    }

    /**
     * Prefers data when it has any user-like key, otherwise data.user, otherwise data itself even
     * with none of those keys; without a data object it falls back to a top-level user. For
     * example, {"data":{"token":"x","user":{"id":3}}} returns {"id":3}, because data has none of
     * the user keys.
     */
    static JsonObject extractUser(@NonNull JsonObject json) {
        JsonObject data = objectOrNull(json.get("data"));
        if (data != null) {
            if (looksLikeUser(data)) {
                return data;
            }
            JsonObject nestedUser = objectOrNull(data.get("user"));
            if (nestedUser != null) {
                return nestedUser;
            }
            return data;
        }
        return objectOrNull(json.get("user"));
    }

    private static boolean looksLikeUser(@NonNull JsonObject o) {
        return o.has("id") || o.has("username") || o.has("name") || o.has("full_name") || o.has("phone");
    }

    @NonNull
    private static String extractToken(@Nullable JsonObject data) {
        if (data == null) {
            return "";
        }
        String token = stringOrEmpty(data.get("access_token"));
        return firstNonEmpty(token, stringOrEmpty(data.get("token")));
    }

    @NonNull
    private static String resolveMinecraftUsername(@NonNull JsonObject user, @NonNull String siteName, int userId) {
        String username = stringOrEmpty(user.get("username"));
        if (!username.isEmpty()) {
            if (MC_USERNAME.matcher(username).matches()) {
                return username;
            }
            return minecraftUsername(username, userId);
        }
        return minecraftUsername(siteName, userId);
    }

    /**
     * Removes all whitespace, then keeps characters above 0x20 except DEL, '/', '\', ':' and '*',
     * stopping at 16 kept. Non-ASCII letters pass through, so the result need not match
     * MC_USERNAME. When nothing is kept, it falls back to "P" plus userId clamped at zero, e.g. 42
     * gives "P42" and -5 gives "P0".
     */
    @NonNull
    public static String minecraftUsername(@Nullable String name, int userId) {
        String raw = name == null ? "" : name.trim().replaceAll("\\s+", "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c > 0x20 && c != 0x7F && c != '/' && c != '\\' && c != ':' && c != '*') {
                sb.append(c);
            }
            // Checked after each append, so the kept length never exceeds 16.
            if (sb.length() >= 16) {
                break;
            }
        }
        if (sb.length() >= 1) {
            return sb.toString();
        }
        String fallback = "P" + Math.max(userId, 0);
        return fallback.length() > 16 ? fallback.substring(0, 16) : fallback;
    }

    @NonNull
    private static String nestedName(@NonNull JsonObject user) {
        JsonObject profile = objectOrNull(user.get("profile"));
        if (profile == null) {
            return "";
        }
        return stringOrEmpty(profile.get("first_name"));
    }

    @NonNull
    private static JsonObject parseObject(@Nullable String body) throws IOException {
        if (body == null || body.trim().isEmpty()) {
            throw new IOException("Empty auth response");
        }
        try {
            JsonElement root = Tools.GLOBAL_GSON.fromJson(body, JsonElement.class);
            if (root == null || !root.isJsonObject()) {
                throw new IOException("Auth response was not JSON");
            }
            return root.getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("Auth response was not JSON", e);
        }
    }

    @NonNull
    private static String extractMessage(@Nullable JsonObject json, @NonNull String fallback) {
        if (json == null) {
            return fallback;
        }
        String message = stringOrEmpty(json.get("message"));
        if (!message.isEmpty()) {
            return message;
        }
        JsonObject errors = objectOrNull(json.get("errors"));
        if (errors != null) {
            for (String field : new String[]{"phone", "password"}) {
                if (errors.has(field) && errors.get(field).isJsonArray()) {
                    JsonArray items = errors.get(field).getAsJsonArray();
                    if (items.size() > 0) {
                        return items.get(0).getAsString();
                    }
                }
            }
        }
        return fallback;
    }

    @Nullable
    private static JsonObject objectOrNull(@Nullable JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    @NonNull
    private static String stringOrEmpty(@Nullable JsonElement element) {
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
            return "";
        }
        try {
            return element.getAsString().trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    @NonNull
    private static String firstNonEmpty(@Nullable String primary, @Nullable String fallback) {
        return primary != null && !primary.isEmpty() ? primary : (fallback == null ? "" : fallback);
    }

    @NonNull
    private static String readStream(@Nullable InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        try (InputStream in = stream) {
            while ((read = in.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }
        }
        return new String(baos.toByteArray(), StandardCharsets.UTF_8);
    }
}
