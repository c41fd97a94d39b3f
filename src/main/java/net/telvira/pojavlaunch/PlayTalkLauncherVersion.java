/*
 * Returns the fixed version label shown to users, matching the installed version used by update
 * checks.
 */
package net.telvira.pojavlaunch;

/**
 * User-facing launcher version label.
 */
public final class PlayTalkLauncherVersion {

    private PlayTalkLauncherVersion() {}

    public static String label() {
        return "v1.1.16";
    }
}
