/*
 * Keeps the launcher's profile list in one static field, mainProfileJson, which load fills from
 * launcher_profiles.json in the game folder and write serializes back. load must run before write
 * or getFreeProfileKey, since both read mainProfileJson. Read and write failures are logged, not
 * thrown, so callers cannot tell whether the file was actually read or saved.
 */
package net.telvira.pojavlaunch.value.launcherprofiles;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.telvira.pojavlaunch.Tools;

/** The launcher profiles, kept in launcher_profiles.json in the game folder. */
public final class LauncherProfiles {
    private static final String TAG = "LauncherProfiles";
    /**
     * Null until load runs; load replaces the whole object, so a reference kept from before a
     * reload points at stale data.
     */
    public static MinecraftLauncherProfiles mainProfileJson;

    public static final class MinecraftLauncherProfiles {
        /**
         * A newly constructed instance starts with an empty, insertion-ordered map.
         */
        public Map<String, MinecraftProfile> profiles = new LinkedHashMap<>();
    }

    private LauncherProfiles() {}

    private static File file() {
        return new File(Tools.DIR_GAME_NEW, "launcher_profiles.json");
    }

    /** A missing or unreadable file gives an empty profile list. */
    public static void load() {
        MinecraftLauncherProfiles loaded = null;
        if (file().isFile()) {
            try {
                loaded = Tools.GLOBAL_GSON.fromJson(Tools.read(file().getAbsolutePath()),
                        MinecraftLauncherProfiles.class);
            } catch (Exception e) {
                Log.w(TAG, "Could not read launcher profiles", e);
            }
        }
        if (loaded == null) loaded = new MinecraftLauncherProfiles();
        // A file containing "profiles": null leaves the map null after parsing; replacing it lets
        // callers use profiles without null checks.
        if (loaded.profiles == null) loaded.profiles = new LinkedHashMap<>();
        // Assigned only once the object is complete, so readers never see a half-built profile
        // list.
        mainProfileJson = loaded;
    }

    public static void write() {
        try {
            // Serializes whatever mainProfileJson holds at call time; an IOException only reaches
            // the log.
            Tools.write(file().getAbsolutePath(), Tools.GLOBAL_GSON.toJson(mainProfileJson));
        } catch (IOException e) {
            Log.w(TAG, "Could not write launcher profiles", e);
        }
    }

    public static String getFreeProfileKey() {
        String key;
        // The loop guarantees the key is absent from the current map; the key is not reserved, so
        // it must be inserted before the next call to be counted.
        do {
            key = UUID.randomUUID().toString();
        } while (mainProfileJson.profiles.containsKey(key));
        return key;
    }
}
