/*
 * Clears downloaded game data. It recursively deletes the versions, libraries and assets
 * directories, then deletes prepare-marker files found directly in the game directory, then calls
 * PlayTalkPrefetch.forgetDone. Every failed delete is logged as a warning, and nothing is thrown.
 */
package net.telvira.pojavlaunch;

import android.util.Log;

import java.io.File;

/** Removes downloaded game files. */
public final class PlayTalkGameCache {
    private static final String TAG = "PlayTalkGameCache";

    private PlayTalkGameCache() {}

    /** Clears downloaded versions/assets/libraries and prepare markers (runtime unchanged). */
    public static void clearDownloadedGameData() {
        deleteTree(new File(Tools.DIR_HOME_VERSION));
        deleteTree(new File(Tools.DIR_HOME_LIBRARY));
        deleteTree(new File(Tools.ASSETS_PATH));
        File gameDir = new File(Tools.DIR_GAME_NEW);
        if (gameDir.isDirectory()) {
            File[] files = gameDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    // Only top-level entries of the game directory are checked. A name matches if
                    // it starts with "playtalk_ready", equals "playtalk_mods_version", or ends
                    // with "_ready". A non-empty directory with a matching name fails File.delete
                    // and is only logged.
                    if (name.startsWith("playtalk_ready")
                            || name.equals("playtalk_mods_version")
                            || name.endsWith("_ready")) {
                        if (!file.delete()) {
                            Log.w(TAG, "Could not delete marker " + file);
                        }
                    }
                }
            }
        }
        // Runs after all deletions, whether or not each one succeeded.
        PlayTalkPrefetch.forgetDone();
        Log.i(TAG, "Cleared Minecraft download cache under " + Tools.DIR_GAME_NEW);
    }

    /**
     * Depth-first: children are deleted before their parent, because File.delete only removes
     * empty directories. A plain file has null listFiles, so it is deleted directly. If any child
     * fails to delete, the parent delete also fails and both are logged.
     */
    private static void deleteTree(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteTree(child);
                } else if (!child.delete()) {
                    Log.w(TAG, "Could not delete " + child);
                }
            }
        }
        if (!file.delete()) {
            Log.w(TAG, "Could not delete directory " + file);
        }
    }
}
