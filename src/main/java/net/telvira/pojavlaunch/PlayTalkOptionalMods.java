/*
 * Keeps on/off choices for the optional mods listed in PlayTalkConfig in launcher preferences,
 * falling back to each mod's configured default. It decides which mods to install and builds a
 * signature from the current choices.
 */
package net.telvira.pojavlaunch;

import android.content.SharedPreferences;

import net.telvira.pojavlaunch.prefs.LauncherPreferences;

public final class PlayTalkOptionalMods {
    private static final String PREF_PREFIX = "playtalk_opt_mod_";

    private PlayTalkOptionalMods() {}

    public static boolean isEnabled(String id) {
        PlayTalkConfig.OptionalMod mod = PlayTalkConfig.optionalMod(id);
        // Unknown ids default to disabled; when preferences are not yet loaded, the configured
        // default is returned without reading storage.
        boolean fallback = mod != null && mod.defaultEnabled;
        SharedPreferences prefs = LauncherPreferences.DEFAULT_PREF;
        if (prefs == null) return fallback;
        return prefs.getBoolean(PREF_PREFIX + id, fallback);
    }

    public static void setEnabled(String id, boolean enabled) {
        LauncherPreferences.DEFAULT_PREF
                .edit()
                .putBoolean(PREF_PREFIX + id, enabled)
                .apply();
    }

    public static boolean shouldInstall(PlayTalkConfig.OptionalMod mod) {
        if (!isEnabled(mod.id)) return false;
        // Only one level of dependency is checked: the required mod must be enabled, not itself
        // installable.
        if (mod.requiresModId == null) return true;
        return isEnabled(mod.requiresModId);
    }

    /**
     * BUNDLED_MODS_VERSION, then one digit per OPTIONAL_MODS entry, in list order: enabled,
     * disabled, enabled gives "27-101". Reordering the list changes the signature.
     */
    public static String installSignature() {
        StringBuilder sb = new StringBuilder();
        for (PlayTalkConfig.OptionalMod mod : PlayTalkConfig.OPTIONAL_MODS) {
            sb.append(isEnabled(mod.id) ? '1' : '0');
        }
        return PlayTalkConfig.BUNDLED_MODS_VERSION + "-" + sb;
    }
}
