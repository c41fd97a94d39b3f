/*
 * Thin static front for ProgressKeeper: both methods pass straight through, and DOWNLOAD_MINECRAFT
 * is the key that the game downloader reports under.
 */
package com.kdt.mcgui;

import net.telvira.pojavlaunch.progresskeeper.ProgressKeeper;

/** Progress keys of the launcher's download tasks. */
public final class ProgressLayout {
    public static final String DOWNLOAD_MINECRAFT = "download_minecraft";

    private ProgressLayout() {}

    public static void setProgress(String key, int percent, int resid, Object... args) {
        ProgressKeeper.submitProgress(key, percent, resid, args);
    }

    public static void clearProgress(String key) {
        ProgressKeeper.clearProgress(key);
    }
}
