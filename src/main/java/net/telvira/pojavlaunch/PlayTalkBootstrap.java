/*
 * Prepares the game directory before a launch. ensureReady forces the sodium override preference,
 * syncs content, keeps one launcher profile pointed at the Fabric version, installs the Fabric
 * version JSON when it is absent, and copies required and enabled optional mod jars before
 * applying option and voice chat defaults. The install check walks a version's inheritsFrom chain
 * recursively, copies the parent jar when the child jar is missing and writes a ready marker once
 * a version passes. Bundled jars are overwritten only when the optional-mod signature differs from
 * the one stored in a marker file in the game directory.
 */
package net.telvira.pojavlaunch;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.telvira.pojavlaunch.modloaders.FabriclikeDownloadTask;
import net.telvira.pojavlaunch.modloaders.FabriclikeUtils;
import net.telvira.pojavlaunch.modloaders.ModloaderDownloadListener;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

import org.apache.commons.io.FileUtils;

/** Ensures PlayTalk content is mirrored and skips vanilla/Fabric when already present. */
public final class PlayTalkBootstrap {
    private static final String TAG = "PlayTalkBootstrap";

    /**
     * Holds the optional-mod install signature from the last ensureBundledMods run; a mismatch
     * with the current signature turns on overwriting of every bundled jar.
     */
    private static final String MODS_MARKER_FILE = "playtalk_mods_version";

    /** Written once the Minecraft client jar and version tree are verified. */
    private static final String GAME_READY_MARKER = "playtalk_ready";

    private PlayTalkBootstrap() {}

    /**
     * Steps run in order and an IOException stops the rest; the profile is written before the
     * Fabric JSON is installed, so a failed install still leaves the profile pointing at the
     * Fabric version id.
     */
    public static synchronized void ensureReady(Context context) throws IOException {
        Context appContext = context.getApplicationContext();
        LauncherPreferences.DEFAULT_PREF.edit().putBoolean("sodium_override", true).apply();
        PlayTalkContentSync.ensure(appContext);
        ensurePlayTalkProfile();
        ensureFabricLoaderInstalled();
        ensureBundledMods(appContext);
        PlayTalkOptions.ensureStudentDefaults(new File(Tools.DIR_GAME_NEW));
        PlayTalkVoiceChatDefaults.ensureDefaults(new File(Tools.DIR_GAME_NEW));
    }

    /**
     * Whether the client files for the version are on disk: version JSON, jar (copied from the
     * parent version if missing), the parent tree or asset index, and for the Fabric version the
     * loader library until the {@code playtalk_ready} marker exists.
     */
    public static boolean isMinecraftInstalled(String versionId) {
        // Null or invalid ids report not installed without touching the disk.
        if (!Tools.isValidString(versionId)) {
            return false;
        }

        // Read and parse failures, and runtime errors such as a JSON body that parses to null, are
        // logged and reported as not installed, so callers only ever get a boolean.
        try {
            return isVersionTreeReady(versionId);
        } catch (Exception ignored) {
            Log.w(TAG, "Install check failed for " + versionId, ignored);
            return false;
        }
    }

    /**
     * Marks the version and only its direct inheritsFrom parent, not further ancestors; any
     * failure, including an unreadable or unparsable JSON, is logged and swallowed, so the marker
     * may be missing afterwards.
     */
    public static void markMinecraftInstalled(String versionId) {
        if (!Tools.isValidString(versionId)) {
            return;
        }

        try {
            File marker = gameReadyMarker(versionId);
            ensureParentDirectory(marker);
            Tools.write(marker.getAbsolutePath(), "1");

            File versionFile = versionJsonFile(versionId);
            JMinecraftVersionList.Version version =
                    Tools.GLOBAL_GSON.fromJson(Tools.read(versionFile.getAbsolutePath()), JMinecraftVersionList.Version.class);
            if (Tools.isValidString(version.inheritsFrom)) {
                File parentMarker = gameReadyMarker(version.inheritsFrom);
                ensureParentDirectory(parentMarker);
                Tools.write(parentMarker.getAbsolutePath(), "1");
            }
            Log.i(TAG, "Marked Minecraft install ready: " + versionId);
        } catch (Exception ignored) {
            Log.w(TAG, "Could not write ready marker for " + versionId, ignored);
        }
    }

    /**
     * Checks run in order: non-empty JSON, then a non-empty jar (copied from the parent's jar if
     * needed), then the parent tree recursively or, for a root version, its asset index. Passing
     * can have side effects: a copied jar and newly written ready markers.
     */
    private static boolean isVersionTreeReady(String versionId) throws IOException {
        File versionFile = versionJsonFile(versionId);
        if (!isUsableFile(versionFile)) {
            return false;
        }

        // Read before the other checks; the marker does not skip them, it only turns off the
        // Fabric loader library check further down.
        boolean hasMarker = gameReadyMarker(versionId).isFile();
        JMinecraftVersionList.Version version =
                Tools.GLOBAL_GSON.fromJson(Tools.read(versionFile.getAbsolutePath()), JMinecraftVersionList.Version.class);

        File jar = versionJarFile(versionId);
        if (!isUsableFile(jar)) {
            if (!Tools.isValidString(version.inheritsFrom)) {
                return false;
            }
            File parentJar = versionJarFile(version.inheritsFrom);
            if (!isUsableFile(parentJar)) {
                return false;
            }
            try {
                // After the copy the child jar exists on its own, so later checks find it directly
                // without needing the parent jar.
                FileUtils.copyFile(parentJar, jar, false);
            } catch (IOException e) {
                Log.w(TAG, "Could not copy parent jar for " + versionId, e);
                return false;
            }
        }

        if (Tools.isValidString(version.inheritsFrom)) {
            if (!isVersionTreeReady(version.inheritsFrom)) {
                return false;
            }
        } else if (version.assets != null) {
            File assetIndex = new File(
                    Tools.ASSETS_PATH,
                    "indexes" + File.separator + version.assets + ".json");
            if (!isUsableFile(assetIndex)) {
                return false;
            }
        }

        // Only the Fabric version without a marker needs the loader jar under the libraries path;
        // for a loader version x the path is net/fabricmc/fabric-loader/x/fabric-loader-x.jar.
        // Once it passes, the marker is written and the check is skipped on later calls.
        if (!hasMarker && PlayTalkConfig.FABRIC_VERSION_ID.equals(versionId)) {
            File fabricLib = new File(
                    Tools.DIR_HOME_LIBRARY,
                    "net/fabricmc/fabric-loader/" + PlayTalkConfig.FABRIC_LOADER_VERSION
                            + "/fabric-loader-" + PlayTalkConfig.FABRIC_LOADER_VERSION + ".jar");
            if (!isUsableFile(fabricLib)) {
                return false;
            }
            // Also writes the parent's marker, which re-reads the version JSON.
            markMinecraftInstalled(versionId);
        } else if (!hasMarker && !PlayTalkConfig.FABRIC_VERSION_ID.equals(versionId)) {
            markMinecraftInstalled(versionId);
        }

        return true;
    }

    private static File versionJsonFile(String versionId) {
        return new File(
                Tools.DIR_HOME_VERSION, versionId + File.separator + versionId + ".json");
    }

    private static File versionJarFile(String versionId) {
        return new File(
                Tools.DIR_HOME_VERSION, versionId + File.separator + versionId + ".jar");
    }

    private static File gameReadyMarker(String versionId) {
        return new File(
                Tools.DIR_HOME_VERSION,
                versionId + File.separator + GAME_READY_MARKER);
    }

    /**
     * Zero-length files count as absent, so an empty leftover file is treated like a missing one.
     */
    private static boolean isUsableFile(File file) {
        return file != null && file.isFile() && file.length() > 0;
    }

    private static void ensureParentDirectory(File file) throws IOException {
        net.telvira.pojavlaunch.utils.FileUtils.ensureParentDirectory(file);
    }

    /** Keeps one PlayTalk launcher profile pointed at the Fabric version. */
    public static synchronized void ensurePlayTalkProfile() {
        // Reloads from disk first so the search and the write below work on the current profile
        // set.
        LauncherProfiles.load();

        String key = findPlayTalkProfileKey();
        MinecraftProfile profile;
        // The lookup returns null only when there are no profiles at all, so a fresh default
        // profile is added under a free key.
        if (key == null) {
            profile = MinecraftProfile.getDefaultProfile();
            key = LauncherProfiles.getFreeProfileKey();
            LauncherProfiles.mainProfileJson.profiles.put(key, profile);
        } else {
            profile = LauncherProfiles.mainProfileJson.profiles.get(key);
            // A key picked from the currentProfile preference or the first entry can map to a null
            // value, which is replaced by a default profile.
            if (profile == null) {
                profile = MinecraftProfile.getDefaultProfile();
                LauncherProfiles.mainProfileJson.profiles.put(key, profile);
            }
        }

        // Whatever profile was chosen is renamed and repointed, including one picked only by the
        // current-profile or first-entry fallback, rather than creating a separate profile.
        profile.name = PlayTalkConfig.PROFILE_NAME;
        profile.lastVersionId = PlayTalkConfig.FABRIC_VERSION_ID;
        LauncherProfiles.write();
        // Makes this profile the selected one, so the launch uses the Fabric version.
        LauncherPreferences.DEFAULT_PREF.edit().putString("currentProfile", key).apply();
        Log.i(TAG, "PlayTalk profile ready: " + key + " → " + profile.lastVersionId);
    }

    /**
     * Looks first for an entry named PROFILE_NAME or pointing at the Fabric or plain Minecraft
     * version, taking the first match in map iteration order and skipping null entries; then it
     * falls back to the stored currentProfile key, then to the first key, and returns null only
     * for an empty map.
     */
    private static String findPlayTalkProfileKey() {
        for (Map.Entry<String, MinecraftProfile> entry : LauncherProfiles.mainProfileJson.profiles.entrySet()) {
            MinecraftProfile p = entry.getValue();
            if (p == null) continue;
            if (PlayTalkConfig.PROFILE_NAME.equals(p.name)) {
                return entry.getKey();
            }
            if (PlayTalkConfig.FABRIC_VERSION_ID.equals(p.lastVersionId)
                    || PlayTalkConfig.MINECRAFT_VERSION.equals(p.lastVersionId)) {
                return entry.getKey();
            }
        }
        String current = LauncherPreferences.DEFAULT_PREF.getString("currentProfile", "");
        if (LauncherProfiles.mainProfileJson.profiles.containsKey(current)) {
            return current;
        }
        if (!LauncherProfiles.mainProfileJson.profiles.isEmpty()) {
            return LauncherProfiles.mainProfileJson.profiles.keySet().iterator().next();
        }
        return null;
    }

    /**
     * Returns early when the JSON is present and non-empty; library jars are not checked here but
     * in isVersionTreeReady.
     */
    private static void ensureFabricLoaderInstalled() throws IOException {
        File versionDir = new File(Tools.DIR_HOME_VERSION, PlayTalkConfig.FABRIC_VERSION_ID);
        File versionFile = new File(versionDir, PlayTalkConfig.FABRIC_VERSION_ID + ".json");
        if (versionFile.isFile() && versionFile.length() > 0) {
            return;
        }
        Log.i(TAG, "Installing Fabric profile JSON " + PlayTalkConfig.FABRIC_VERSION_ID);

        // Holders the anonymous listener can set, since captured locals must be effectively final;
        // they are read right after run() returns on this thread.
        AtomicReference<Exception> error =
                new AtomicReference<>();
        AtomicReference<Boolean> ok =
                new AtomicReference<>(false);
        FabriclikeDownloadTask task = new FabriclikeDownloadTask(
                new ModloaderDownloadListener() {
                    @Override
                    public void onDownloadFinished(File downloadedFile) {
                        ok.set(true);
                    }

                    @Override
                    public void onDataNotAvailable() {
                        error.set(new IOException(
                                "Fabric metadata unavailable for " + PlayTalkConfig.FABRIC_VERSION_ID));
                    }

                    @Override
                    public void onDownloadError(Exception e) {
                        error.set(e);
                    }
                },
                FabriclikeUtils.FABRIC_UTILS,
                PlayTalkConfig.MINECRAFT_VERSION,
                PlayTalkConfig.FABRIC_LOADER_VERSION,
                false);
        task.run();

        // A reported error wins over a success flag; exceptions that are not IOExceptions are
        // wrapped so the method keeps its single checked exception type.
        if (error.get() != null) {
            Exception e = error.get();
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException("Fabric install failed", e);
        }
        // Requires both the success callback and the JSON on disk; a success report without the
        // file still fails.
        if (!Boolean.TRUE.equals(ok.get()) || !versionFile.isFile()) {
            throw new IOException("Fabric version JSON missing after install: " + versionFile);
        }
    }

    /**
     * Removes listed jars, copies required jars (a failure there throws before the marker is
     * written), then handles optional mods, whose failures are only logged. The marker gets the
     * new signature even after optional failures; missing jars are still copied on the next run
     * because a copy without overwrite fills any absent target.
     */
    private static void ensureBundledMods(Context context) throws IOException {
        File gameDir = new File(Tools.DIR_GAME_NEW);
        File modsDir = new File(gameDir, "mods");
        modsDir.mkdirs();

        File marker = new File(gameDir, MODS_MARKER_FILE);
        String installSignature = PlayTalkOptionalMods.installSignature();
        String installedSignature = "";
        if (marker.isFile()) {
            try {
                // An unreadable marker is handled the same as a missing one.
                installedSignature = Tools.read(marker.getAbsolutePath()).trim();
            } catch (IOException ignored) {
            }
        }
        boolean installSignatureChanged = !installSignature.equals(installedSignature);

        // Matches .jar names case-insensitively; listFiles returns null if the directory cannot be
        // listed, which skips the removal pass.
        File[] mods = modsDir.listFiles((dir, name) -> name != null && name.toLowerCase().endsWith(".jar"));
        if (mods != null) {
            for (File mod : mods) {
                if (PlayTalkConfig.shouldRemoveModFromModsFolder(mod.getName())) {
                    //noinspection ResultOfMethodCallIgnored
                    mod.delete();
                    Log.i(TAG, "Removed mod: " + mod.getName());
                }
            }
        }

        for (String jar : PlayTalkConfig.REQUIRED_MOD_JARS) {
            copyBundledMod(context, modsDir, jar, installSignatureChanged);
        }

        boolean incompleteOptionalInstall = false;
        Set<String> installedOptionalModIds = new HashSet<>();
        for (PlayTalkConfig.OptionalMod optionalMod : PlayTalkConfig.OPTIONAL_MODS) {
            // Disabled optional mods have their main jar and each extra jar deleted so no earlier
            // copy stays active.
            if (!PlayTalkOptionalMods.shouldInstall(optionalMod)) {
                File modFile = new File(modsDir, optionalMod.jar);
                if (modFile.isFile()) {
                    //noinspection ResultOfMethodCallIgnored
                    modFile.delete();
                    Log.i(TAG, "Optional mod disabled: " + optionalMod.jar);
                }
                for (String extraJar : optionalMod.extraJars) {
                    File extraFile = new File(modsDir, extraJar);
                    if (extraFile.isFile()) {
                        //noinspection ResultOfMethodCallIgnored
                        extraFile.delete();
                        Log.i(TAG, "Optional mod library disabled: " + extraJar);
                    }
                }
                continue;
            }

            // Requirements are only seen if fully installed earlier in OPTIONAL_MODS order. For
            // example, if B requires A but A is listed after B, B is skipped and its jars are
            // deleted.
            if (optionalMod.requiresModId != null
                    && !installedOptionalModIds.contains(optionalMod.requiresModId)) {
                Log.w(TAG, "Optional mod skipped, requirement not installed: " + optionalMod.jar);
                deleteModFile(modsDir, optionalMod.jar);
                for (String extraJar : optionalMod.extraJars) {
                    deleteModFile(modsDir, extraJar);
                }
                incompleteOptionalInstall = true;
                continue;
            }

            boolean allOptionalJarsInstalled = true;
            // Extra jars go in before the main jar; the first failing extra jar is deleted, the
            // loop stops and the main jar is not copied, while extra jars copied before it stay in
            // place.
            for (String extraJar : optionalMod.extraJars) {
                try {
                    copyBundledMod(context, modsDir, extraJar, installSignatureChanged);
                } catch (IOException e) {
                    deleteModFile(modsDir, extraJar);
                    Log.w(TAG, "Optional mod library unavailable, launching without it: " + extraJar, e);
                    incompleteOptionalInstall = true;
                    allOptionalJarsInstalled = false;
                    break;
                }
            }
            if (allOptionalJarsInstalled) {
                try {
                    copyBundledMod(context, modsDir, optionalMod.jar, installSignatureChanged);
                } catch (IOException e) {
                    deleteModFile(modsDir, optionalMod.jar);
                    Log.w(TAG, "Optional mod unavailable, launching without it: " + optionalMod.jar, e);
                    incompleteOptionalInstall = true;
                    allOptionalJarsInstalled = false;
                }
            }
            // Only a mod whose extra jars and main jar all copied can satisfy a later mod's
            // requirement.
            if (allOptionalJarsInstalled) {
                installedOptionalModIds.add(optionalMod.id);
            }
        }

        if (incompleteOptionalInstall) {
            Log.w(TAG, "Bundled mods incomplete; some optional mods missing, will retry on next PLAY");
        }

        // Written even when optional mods are incomplete, so the next run does not overwrite jars
        // unless the signature changes again.
        Tools.write(marker.getAbsolutePath(), installSignature);
    }

    private static void deleteModFile(File modsDir, String jar) {
        File mod = new File(modsDir, jar);
        if (mod.isFile()) {
            //noinspection ResultOfMethodCallIgnored
            mod.delete();
        }
    }

    /**
     * Prefers a non-empty downloaded payload stored under playtalk_mods/<jar>, copying it only
     * when the target is missing or overwriting is allowed; otherwise it copies the same path from
     * the APK assets. The log says updated whenever overwriting is allowed.
     */
    private static void copyBundledMod(Context context, File modsDir, String jar, boolean allowOverwrite)
            throws IOException {
        String assetPath = "playtalk_mods/" + jar;
        File downloadedPayload = PlayTalkPayloads.file(context, assetPath);
        if (downloadedPayload.isFile() && downloadedPayload.length() > 0) {
            File target = new File(modsDir, jar);
            if (!target.exists() || allowOverwrite) {
                FileUtils.copyFile(downloadedPayload, target);
            }
            Log.i(TAG, "Ensured mod from download: " + jar + (allowOverwrite ? " (updated)" : ""));
            return;
        }
        Tools.copyAssetFile(context, assetPath, modsDir.getAbsolutePath(), jar, allowOverwrite);
        Log.i(TAG, "Ensured mod from APK: " + jar + (allowOverwrite ? " (updated)" : ""));
    }
}
