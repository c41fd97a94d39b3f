/*
 * Builds Fabric meta API profile URLs and version folder names from a game and loader version;
 * FABRIC_UTILS is the only instance, as the constructor is private.
 */
package net.telvira.pojavlaunch.modloaders;

/** Where a Fabric-like loader publishes its launcher profiles. */
public final class FabriclikeUtils {
    public static final FabriclikeUtils FABRIC_UTILS =
            new FabriclikeUtils("https://meta.fabricmc.net/v2", "fabric");

    private final String mApiUrl;
    private final String mName;

    private FabriclikeUtils(String apiUrl, String name) {
        mApiUrl = apiUrl;
        mName = name;
    }

    public String profileUrl(String gameVersion, String loaderVersion) {
        // For game 1.21.11 and loader 0.19.5 this ends in
        // /versions/loader/1.21.11/0.19.5/profile/json.
        return mApiUrl + "/versions/loader/" + gameVersion + "/" + loaderVersion + "/profile/json";
    }

    /** The version folder name, for example fabric-loader-0.19.5-1.21.11. */
    public String versionId(String gameVersion, String loaderVersion) {
        return mName + "-loader-" + loaderVersion + "-" + gameVersion;
    }
}
