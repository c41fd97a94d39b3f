/*
 * A profile's display name and version id; getDefaultProfile returns a fresh instance per call, so
 * callers may edit it.
 */
package net.telvira.pojavlaunch.value.launcherprofiles;

/** One entry of launcher_profiles.json. */
public class MinecraftProfile {
    public String name;
    public String lastVersionId;

    public static MinecraftProfile getDefaultProfile() {
        MinecraftProfile profile = new MinecraftProfile();
        profile.name = "Default";
        profile.lastVersionId = "latest-release";
        return profile;
    }
}
