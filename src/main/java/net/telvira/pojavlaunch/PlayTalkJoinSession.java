/*
 * Persists a PlayTalkAuth.Session in two places. SharedPreferences holds it through savePrefs,
 * loadPrefs and clearPrefs. JSON files in the game directory hold it through writeGameFiles and
 * clearGameFiles. writeGameFiles creates the directory, writes the session, phone and server
 * override files, and then calls PlayTalkOptions.ensureStudentDefaults. loadPrefs returns a
 * session only when both the token and the Minecraft username are stored.
 */
package net.telvira.pojavlaunch;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/** Stores the PlayTalk session in preferences and in the game directory. */
public final class PlayTalkJoinSession {
    private static final String TAG = "PlayTalkJoinSession";
    public static final String PREF_KEY_AUTH_TOKEN = "playtalk_auth_token";
    public static final String PREF_KEY_SITE_NAME = "playtalk_site_name";
    public static final String PREF_KEY_USER_ID = "playtalk_user_id";
    public static final String PREF_KEY_MC_USERNAME = "playtalk_mc_username";
    public static final String PREF_KEY_PHONE_NUMBER = "playtalk_phone_number";

    private PlayTalkJoinSession() {}

    public static void savePrefs(SharedPreferences prefs, PlayTalkAuth.Session session,
                                 String offlinePhone) {
        // A non-null offlinePhone replaces session.phone, even when it is empty.
        String phone = offlinePhone != null ? offlinePhone : session.phone;
        prefs.edit()
                .putString(PREF_KEY_PHONE_NUMBER, phone)
                .putString(PREF_KEY_AUTH_TOKEN, session.token)
                .putString(PREF_KEY_SITE_NAME, session.siteName)
                .putInt(PREF_KEY_USER_ID, session.userId)
                .putString(PREF_KEY_MC_USERNAME, session.minecraftUsername)
                .apply();
    }

    public static PlayTalkAuth.Session loadPrefs(SharedPreferences prefs) {
        String token = prefs.getString(PREF_KEY_AUTH_TOKEN, "");
        String mcUsername = prefs.getString(PREF_KEY_MC_USERNAME, "");
        // A null result means no usable session. A site name, user id or phone alone is not
        // enough.
        if (token == null || token.isEmpty() || mcUsername == null || mcUsername.isEmpty()) {
            return null;
        }
        // When they are missing, the site name falls back to the Minecraft username, the user id
        // to 0, and the phone to "".
        String siteName = prefs.getString(PREF_KEY_SITE_NAME, mcUsername);
        return new PlayTalkAuth.Session(
                token,
                prefs.getInt(PREF_KEY_USER_ID, 0),
                siteName != null ? siteName : "",
                prefs.getString(PREF_KEY_PHONE_NUMBER, ""),
                mcUsername);
    }

    public static void clearPrefs(SharedPreferences prefs) {
        // The phone number key is not removed. After clearing, loadPrefs returns null, but the
        // stored phone stays.
        prefs.edit()
                .remove(PREF_KEY_AUTH_TOKEN)
                .remove(PREF_KEY_SITE_NAME)
                .remove(PREF_KEY_USER_ID)
                .remove(PREF_KEY_MC_USERNAME)
                .apply();
    }

    public static void writeGameFiles(PlayTalkAuth.Session session) {
        File gameDir = new File(Tools.DIR_GAME_NEW);
        // The mkdirs result is ignored. If the directory can't be created, each write below fails
        // and logs a warning.
        gameDir.mkdirs();
        writeSessionFile(gameDir, session);
        writePhoneFile(gameDir, session.phone);
        writeServerFile(gameDir);
        // Runs after the three files are written, even if any of those writes failed.
        PlayTalkOptions.ensureStudentDefaults(gameDir);
    }

    /**
     * Removes only the session and phone files. The server override file written by
     * writeServerFile stays in place.
     */
    public static void clearGameFiles() {
        File gameDir = new File(Tools.DIR_GAME_NEW);
        File sessionFile = new File(gameDir, PlayTalkConfig.SESSION_FILE);
        if (sessionFile.isFile() && !sessionFile.delete()) {
            Log.w(TAG, "Could not delete " + sessionFile.getAbsolutePath());
        }
        File phoneFile = new File(gameDir, "playtalk_phone.json");
        if (phoneFile.isFile() && !phoneFile.delete()) {
            Log.w(TAG, "Could not delete " + phoneFile.getAbsolutePath());
        }
    }

    public static void writeServerFile(File gameDir) {
        com.google.gson.JsonObject server = new com.google.gson.JsonObject();
        // Writes the host, the port, and the enum name of the server target.
        server.addProperty("host", PlayTalkConfig.resolvedServerHost());
        server.addProperty("port", PlayTalkConfig.resolvedServerPort());
        server.addProperty("target", PlayTalkConfig.serverTarget().name());
        try {
            Tools.write(new File(gameDir, PlayTalkConfig.SERVER_OVERRIDE_FILE).getAbsolutePath(),
                    Tools.GLOBAL_GSON.toJson(server));
        } catch (IOException e) {
            Log.w(TAG, "Could not write server override", e);
        }
    }

    private static void writePhoneFile(File gameDir, String phone) {
        // A null or blank phone writes nothing, so any phone file from an earlier write is left
        // untouched.
        if (phone == null || phone.isBlank()) return;
        com.google.gson.JsonObject payload = new com.google.gson.JsonObject();
        payload.addProperty("phone", phone.trim());
        try {
            Tools.write(new File(gameDir, "playtalk_phone.json").getAbsolutePath(),
                    Tools.GLOBAL_GSON.toJson(payload));
        } catch (IOException e) {
            Log.w(TAG, "Could not write playtalk_phone.json", e);
        }
    }

    private static void writeSessionFile(File gameDir, PlayTalkAuth.Session session) {
        com.google.gson.JsonObject payload = new com.google.gson.JsonObject();
        // A fixed format version field, written alongside the token, username and user id.
        payload.addProperty("v", 1);
        payload.addProperty("token", session.token);
        payload.addProperty("username", session.minecraftUsername);
        payload.addProperty("userId", session.userId);
        try {
            Tools.write(new File(gameDir, PlayTalkConfig.SESSION_FILE).getAbsolutePath(),
                    Tools.GLOBAL_GSON.toJson(payload));
        } catch (IOException e) {
            Log.w(TAG, "Could not write join session", e);
        }
    }
}
