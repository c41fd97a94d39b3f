package net.telvira.pojavlaunch.prefs;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The launcher's shared preferences and the values read from them. */
public final class LauncherPreferences {
    public static SharedPreferences DEFAULT_PREF;
    /** Java heap for the game, in MB; stored under "allocation". */
    public static int PREF_RAM_ALLOCATION;

    private LauncherPreferences() {}

    public static void loadPreferences(Context context) {
        DEFAULT_PREF = PreferenceManager.getDefaultSharedPreferences(context);
        PREF_RAM_ALLOCATION = DEFAULT_PREF.getInt("allocation",
                Math.max(512, maxAllowedRamAllocation(context) / 2));
    }

    /** Three quarters of the device memory, in MB. */
    public static int maxAllowedRamAllocation(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return (int) (info.totalMem / (1024L * 1024L) * 3 / 4);
    }
}
