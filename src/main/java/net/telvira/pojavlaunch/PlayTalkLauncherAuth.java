/*
 * Turns a website session token into a launcher-api JWT through a two-step HTTP handshake, and
 * caches the result in shared preferences. fetchLauncherJwt first POSTs an empty JSON body to the
 * start endpoint, using the website token as bearer, and pulls a code query parameter out of the
 * raw reply. It then POSTs that code plus a client token to the exchange endpoint and returns the
 * access_token from the reply. Both requests go through readSuccessJson, which turns 5xx and
 * non-JSON bodies into IOException and other failing statuses into an auth exception.
 * ensureLauncherJwtAsync runs the handshake in the background and stores the result, which
 * getLauncherJwt and clearPrefs then read and remove.
 */
package net.telvira.pojavlaunch;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.telvira.pojavlaunch.prefs.LauncherPreferences;

/**
 * Exchanges the website access token for the launcher-api access token.
 */
public final class PlayTalkLauncherAuth {
    private static final String TAG = "PlayTalkLauncherAuth";
    /**
     * Applied separately to connecting and to reading, so a request can wait up to this long for
     * each before timing out.
     */
    private static final int TIMEOUT_MS = 20_000;
    private static final Pattern CODE_PARAM = Pattern.compile("[?&]code=([^&\"]+)");

    public static final String PREF_KEY_LAUNCHER_JWT = "playtalk_launcher_api_jwt";

    private PlayTalkLauncherAuth() {
    }

    /**
     * A null prefs is ignored; apply() updates the in-memory value at once and writes to disk
     * asynchronously.
     */
    public static void clearPrefs(SharedPreferences prefs) {
        if (prefs == null) return;
        prefs.edit().remove(PREF_KEY_LAUNCHER_JWT).apply();
    }

    /**
     * A missing, empty or blank value counts as no token and returns null; otherwise the value
     * comes back trimmed, so " abc " becomes "abc".
     */
    public static String getLauncherJwt(SharedPreferences prefs) {
        if (prefs == null) return null;
        String raw = prefs.getString(PREF_KEY_LAUNCHER_JWT, "");
        return raw == null || raw.trim().isEmpty() ? null : raw.trim();
    }

    /**
     * Best-effort: obtain a launcher-api JWT from the website session token and cache it.
     */
    public static void ensureLauncherJwtAsync(Context context, String websiteAccessToken) {
        // Blank tokens return at once without scheduling any work.
        if (websiteAccessToken == null || websiteAccessToken.trim().isEmpty()) return;
        final String token = websiteAccessToken.trim();
        // Runs on the shared application executor; failures are only logged, so the caller gets no
        // signal and any earlier cached JWT stays in place.
        PojavApplication.sExecutorService.execute(() -> {
            try {
                String launcherJwt = fetchLauncherJwt(token);
                // Stores into DEFAULT_PREF rather than into a caller-supplied prefs object; if
                // DEFAULT_PREF is null, the fetched token is discarded.
                if (launcherJwt != null && !launcherJwt.isEmpty() && LauncherPreferences.DEFAULT_PREF != null) {
                    LauncherPreferences.DEFAULT_PREF.edit()
                            .putString(PREF_KEY_LAUNCHER_JWT, launcherJwt)
                            .apply();
                    Log.i(TAG, "Launcher API JWT refreshed");
                }
            } catch (Exception e) {
                Log.w(TAG, "Launcher API JWT exchange failed", e);
            }
        });
    }

    /**
     * Blocks on two network round trips, so it must be called off the UI thread. It throws
     * IOException when the start reply holds no code or the exchange returns no token, and the
     * auth exception when either step is rejected.
     */
    public static String fetchLauncherJwt(String websiteAccessToken) throws IOException, PlayTalkAuth.AuthException {
        String deepLink = requestAuthStart(websiteAccessToken);
        String code = parseCodeFromDeepLink(deepLink);
        if (code == null || code.isEmpty()) {
            throw new IOException("Launcher auth/start returned no code");
        }
        return requestAuthExchange(code);
    }

    private static String requestAuthStart(String websiteAccessToken)
            throws IOException, PlayTalkAuth.AuthException {
        String url = PlayTalkConfig.resolvedAuthApiBase() + PlayTalkConfig.LAUNCHER_AUTH_START_PATH;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        // Only this step sends the website token; the exchange below sends no Authorization header
        // and relies on the code instead.
        connection.setRequestProperty("Authorization", "Bearer " + websiteAccessToken);

        byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
        // Fixed-length mode sends a Content-Length header (2 bytes here) instead of using chunked
        // encoding.
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }

        // The raw response is scanned for the code parameter.
        return readSuccessJson(connection);
    }

    private static String requestAuthExchange(String code)
            throws IOException, PlayTalkAuth.AuthException {
        JsonObject payload = new JsonObject();
        payload.addProperty("code", code);
        payload.addProperty("client_token", PlayTalkClientToken.getOrCreate());
        String json = Tools.GLOBAL_GSON.toJson(payload);

        String url = PlayTalkConfig.resolvedAuthApiBase() + PlayTalkConfig.LAUNCHER_AUTH_EXCHANGE_PATH;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");

        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }

        String raw = readSuccessJson(connection);
        JsonObject root = Tools.GLOBAL_GSON.fromJson(raw, JsonObject.class);
        if (root == null) {
            throw new IOException("Empty launcher auth/exchange response");
        }
        // Accepts either a bare object or one wrapped in "data", so {"data":{"access_token":"t"}}
        // and {"access_token":"t"} both yield "t".
        JsonObject data = root;
        if (root.has("data") && root.get("data").isJsonObject()) {
            data = root.getAsJsonObject("data");
        }
        // A missing key becomes "", which the next check turns into an IOException.
        String accessToken = data.has("access_token") ? data.get("access_token").getAsString() : "";
        if (accessToken == null || accessToken.trim().isEmpty()) {
            throw new IOException("Launcher auth/exchange returned no access_token");
        }
        return accessToken.trim();
    }

    private static String readSuccessJson(HttpURLConnection connection)
            throws IOException, PlayTalkAuth.AuthException {
        // Blocks until the status line arrives, sending the request first if it hasn't been sent.
        int status = connection.getResponseCode();
        // For statuses of 400 and above, the body comes from the error stream, because
        // getInputStream throws on those statuses; a null error stream reads as "".
        String raw = readStream(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
        connection.disconnect();

        // Checked before the body, so any 5xx surfaces as an IOException whatever it contains,
        // never as an auth exception.
        if (status >= 500) {
            throw new IOException("Launcher auth HTTP " + status);
        }
        // A leading "<" catches HTML pages before Gson would try to parse them as JSON.
        if (raw == null || raw.trim().isEmpty() || raw.trim().startsWith("<")) {
            throw new IOException("Launcher auth returned non-JSON (" + status + ")");
        }
        // Only 200 and 201 count as success; any other status, such as 401 or 302, becomes an auth
        // exception that carries the status and the server's "message" field, or a generic text
        // when that field is absent.
        if (status != 200 && status != 201) {
            JsonObject error = Tools.GLOBAL_GSON.fromJson(raw, JsonObject.class);
            String message = error != null && error.has("message")
                    ? error.get("message").getAsString()
                    : "Launcher auth failed";
            throw new PlayTalkAuth.AuthException(message, status);
        }
        return raw;
    }

    /**
     * Reads to the end in 4096-byte blocks and decodes the result as UTF-8; the stream is closed
     * here even when a read fails, since the caller's disconnect is then skipped.
     */
    private static String readStream(InputStream stream) throws IOException {
        if (stream == null) return "";
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int read;
        try (InputStream in = stream) {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Returns null for null input or when nothing matches; only the first code parameter is used,
     * it ends at the next '&' or at the quote that closes the JSON string holding the link, and it
     * isn't URL-decoded, so "a%2Bb" comes back unchanged.
     */
    static String parseCodeFromDeepLink(String deepLink) {
        if (deepLink == null) return null;
        Matcher matcher = CODE_PARAM.matcher(deepLink);
        if (!matcher.find()) return null;
        return matcher.group(1);
    }
}
