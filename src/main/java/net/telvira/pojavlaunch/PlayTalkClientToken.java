/*
 * Returns a client token kept in launcher preferences, creating a random UUID when the stored
 * value is missing or shorter than 8 characters after trimming, and clipping longer values to 255.
 */
package net.telvira.pojavlaunch;

import android.content.SharedPreferences;

import java.util.UUID;

import net.telvira.pojavlaunch.prefs.LauncherPreferences;

/** Stable launcher client token kept in the launcher preferences. */
public final class PlayTalkClientToken {
    public static final String PREF_KEY = "playtalk_launcher_client_token";

    /** Allowed token length range, in characters. */
    private static final int MIN_LEN = 8;
    private static final int MAX_LEN = 255;

    private PlayTalkClientToken() {}

    public static String getOrCreate() {
        SharedPreferences prefs = LauncherPreferences.DEFAULT_PREF;
        String token = prefs.getString(PREF_KEY, null);
        if (token == null || token.trim().length() < MIN_LEN) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_KEY, token).apply();
        }
        // Surrounding spaces are dropped from the returned token, but the trimmed form is saved
        // back only when it is also clipped.
        token = token.trim();
        if (token.length() > MAX_LEN) {
            token = token.substring(0, MAX_LEN);
            prefs.edit().putString(PREF_KEY, token).apply();
        }
        return token;
    }
}
