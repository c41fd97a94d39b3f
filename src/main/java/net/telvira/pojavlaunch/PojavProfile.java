/*
 * Keeps the selected account name in the default shared preferences; the getter gives null until a
 * name is set, and a set name is readable at once although it is saved to disk asynchronously.
 */
package net.telvira.pojavlaunch;

import android.content.Context;

import net.telvira.pojavlaunch.prefs.LauncherPreferences;

/** The account the game starts with. */
public final class PojavProfile {
    private static final String PROFILE_PREF = "selectedAccount";

    private PojavProfile() {}

    public static void setCurrentProfile(Context context, String accountName) {
        LauncherPreferences.DEFAULT_PREF.edit().putString(PROFILE_PREF, accountName).apply();
    }

    public static String getCurrentProfileName() {
        return LauncherPreferences.DEFAULT_PREF.getString(PROFILE_PREF, null);
    }
}
