/*
 * Returns the version label shown to users, built from the installed version that update checks
 * use.
 */
package net.telvira.pojavlaunch;

/**
 * User-facing launcher version label.
 */
public final class PlayTalkLauncherVersion {

    private PlayTalkLauncherVersion() {}

    public static String label() {
        return "v" + BuildConfig.PLAYTALK_DISPLAY_VERSION;
    }
}
