/*
 * Works out which game server host and port the launcher should connect to. The first call to
 * resolvedHost or resolvedPort runs one blocking HTTP fetch of the launcher config, which may
 * replace the fallback production host and port held in static fields. If the fetch fails, the
 * fallback values stay. A boolean in the default shared preferences switches the resolvers to the
 * fixed staging host and port instead, and toggleStagingOverride flips that boolean and saves it.
 */
package net.telvira.pojavlaunch;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.telvira.pojavlaunch.prefs.LauncherPreferences;

/**
 * Resolves the Minecraft multiplayer target from server config API.
 * <ul>
 *   <li>Normal: production server from the launcher config, or the fallback server</li>
 *   <li>Hidden tester toggle: staging server</li>
 * </ul>
 */
public final class PlayTalkServerConfig {
    private static final String TAG = "PlayTalkServerConfig";

    public static final String FALLBACK_HOST = "sv2.game-host.example";
    public static final int FALLBACK_PORT = 27078;
    public static final String STAGING_HOST = "sv6.game-host.example";
    public static final int STAGING_PORT = 31682;

    private static final String PREF_STAGING_OVERRIDE = "playtalk_staging_override";
    private static final String PREF_STAGING_OVERRIDE_EXPLICIT = "playtalk_staging_override_explicit";
    /**
     * Used as both the connect timeout and the read timeout, so the first resolver call can block
     * for longer than this value.
     */
    private static final int TIMEOUT_MS = 12_000;

    /**
     * Set before the fetch runs, so a failed or rejected fetch is never retried within the process
     * and the production fields keep their fallback values.
     */
    private static volatile boolean loaded;
    /**
     * These are volatile so resolvers see what the fetch wrote, and they are only overwritten
     * after both the host and the port from the response pass validation.
     */
    private static volatile String productionHost = FALLBACK_HOST;
    private static volatile int productionPort = FALLBACK_PORT;

    private PlayTalkServerConfig() {
    }

    /** Fetches production server coordinates from the backend (once per process). */
    public static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        fetchRemoteProduction();
    }

    public static boolean isStagingOverride() {
        SharedPreferences prefs = LauncherPreferences.DEFAULT_PREF;
        if (prefs.getBoolean(PREF_STAGING_OVERRIDE_EXPLICIT, false)) {
            return prefs.getBoolean(PREF_STAGING_OVERRIDE, false);
        }
        // Without the explicit flag, a stored true still selects staging.
        return prefs.getBoolean(PREF_STAGING_OVERRIDE, false);
    }

    /**
     * The explicit marker is written with the value; apply() saves to disk asynchronously, but the
     * in-memory preferences change at once, so the next isStagingOverride call sees the new value.
     */
    public static void setStagingOverride(boolean enabled) {
        LauncherPreferences.DEFAULT_PREF.edit()
                .putBoolean(PREF_STAGING_OVERRIDE, enabled)
                .putBoolean(PREF_STAGING_OVERRIDE_EXPLICIT, true)
                .apply();
    }

    /** Toggles hidden staging-only mode. */
    public static boolean toggleStagingOverride() {
        // Flips whatever is currently stored, so an unset flag reads false and becomes true; the
        // new state is returned to the caller.
        boolean next = !isStagingOverride();
        setStagingOverride(next);
        return next;
    }

    /**
     * Calls ensureLoaded before checking the override, so the first call pays the fetch cost even
     * when staging is selected.
     */
    public static String resolvedHost() {
        ensureLoaded();
        if (isStagingOverride()) {
            return STAGING_HOST;
        }
        return productionHost;
    }

    public static int resolvedPort() {
        ensureLoaded();
        if (isStagingOverride()) {
            return STAGING_PORT;
        }
        return productionPort;
    }

    /**
     * Host and port come from two separate resolver calls, each reading the preference, and are
     * joined as host:port.
     */
    public static String resolvedAddress() {
        return resolvedHost() + ":" + resolvedPort();
    }

    /**
     * Unlike the host and port resolvers, this does not trigger the config fetch; the result
     * depends only on the staging preference.
     */
    public static PlayTalkConfig.ServerTarget resolvedTarget() {
        if (isStagingOverride()) {
            return PlayTalkConfig.ServerTarget.STAGING;
        }
        return PlayTalkConfig.ServerTarget.PRODUCTION;
    }

    private static void fetchRemoteProduction() {
        HttpURLConnection connection = null;
        try {
            String base = PlayTalkConfig.resolvedAuthApiBase();
            URL endpoint = new URL(base + "/v1/minecraft/launcher/config");
            connection = (HttpURLConnection) endpoint.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            // Any status outside 200–299 returns early without logging and keeps the current
            // production values.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return;
            }
            InputStream stream = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            // Reads the whole body into memory in 4 KB chunks before parsing it.
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            JsonObject envelope = Tools.GLOBAL_GSON.fromJson(
                    buffer.toString(StandardCharsets.UTF_8.name()), JsonObject.class);
            // Expects a body shaped like {"data":{"server":{"host":"...","port":N}}}; any missing
            // or non-object level ends the fetch quietly.
            if (envelope == null || !envelope.has("data") || !envelope.get("data").isJsonObject()) {
                return;
            }
            JsonObject data = envelope.getAsJsonObject("data");
            if (!data.has("server") || !data.get("server").isJsonObject()) {
                return;
            }
            JsonObject server = data.getAsJsonObject("server");
            // A missing host becomes an empty string and a missing port becomes 0, so both are
            // rejected by the check below; a non-primitive value throws and is caught as a failed
            // fetch.
            String host = server.has("host") ? server.get("host").getAsString() : "";
            int port = server.has("port") ? server.get("port").getAsInt() : 0;
            // Accepts only a non-blank host and a port from 1 to 65535; for example, port 0 or
            // 70000 leaves the fallback untouched.
            if (host == null || host.trim().isEmpty() || port <= 0 || port > 65_535) {
                return;
            }
            productionHost = host.trim();
            productionPort = port;
        } catch (Exception e) {
            Log.w(TAG, "Launcher config fetch failed; using fallback server", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
