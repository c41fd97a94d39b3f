/*
 * Checks a distribution manifest for a newer launcher build, downloads the APK with hash checks,
 * and hands it to the system installer. checkForUpdate and downloadApk share one private
 * single-thread executor, so checks and downloads never overlap and run in submission order; both
 * report on the UI thread through callbacks. maybeSilentCheck limits automatic checks to once a
 * day by keeping a timestamp in its own preferences file. fetchLatestRelease builds a ReleaseInfo
 * from the manifest's package entry, and isNewerThanInstalled compares it with the installed
 * version from BuildConfig through PlayTalkUpdatePolicy.
 */
package net.telvira.pojavlaunch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.telvira.pojavlaunch.utils.DownloadUtils;

/**
 * In-app launcher updates driven by the distribution manifest.
 */
public final class PlayTalkLauncherUpdate {
    private static final String TAG = "PlayTalkLauncherUpdate";
    private static final String PREFS = "playtalk_launcher_update";
    private static final String PREF_LAST_SILENT_CHECK_MS = "last_silent_check_ms";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    private static final long SILENT_CHECK_INTERVAL_MS = 24L * 60L * 60L * 1000L;

    /**
     * With a single worker thread, a download queued behind a slow check waits until the check
     * finishes.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private PlayTalkLauncherUpdate() {}

    /**
     * Any other package id reports NOT_RELEASE_BUILD from checkForUpdate and gets no silent
     * checks.
     */
    public static boolean isReleaseApplicationId(Context context) {
        String id = context.getPackageName();
        return "com.playtalk.launcher".equals(id)
                || "com.playtalk.launcher.beta".equals(id);
    }

    /**
     * Only checkForUpdate produces NOT_RELEASE_BUILD; in that case maybeSilentCheck returns
     * without calling back at all.
     */
    public enum Result {
        UP_TO_DATE,
        UPDATE_AVAILABLE,
        NOT_RELEASE_BUILD,
        ERROR
    }

    public interface CheckCallback {
        void onResult(Result result, ReleaseInfo release);
    }

    public interface DownloadCallback {
        void onProgress(int percent);
        void onComplete(File apkFile);
        void onError(String message);
    }

    /**
     * Holds one manifest package entry; its size, hash and chunk fields are copied unchanged into
     * the chunk download request.
     */
    public static final class ReleaseInfo {
        public final String version;
        public final int versionCode;
        public final String tagName;
        public final String assetName;
        public final String downloadUrl;
        public final long size;
        public final String sha256;
        public final int chunkSize;
        public final String[] chunkSha256;

        ReleaseInfo(
                String version,
                int versionCode,
                String tagName,
                String assetName,
                String downloadUrl,
                long size,
                String sha256,
                int chunkSize,
                String[] chunkSha256) {
            this.version = version;
            this.versionCode = versionCode;
            this.tagName = tagName;
            this.assetName = assetName;
            this.downloadUrl = downloadUrl;
            this.size = size;
            this.sha256 = sha256;
            this.chunkSize = chunkSize;
            this.chunkSha256 = chunkSha256;
        }
    }

    /**
     * Returns with no callback for non-release ids or when less than a day has passed since the
     * last attempt. The timestamp is saved before the check runs, so a failed or offline check
     * still counts. For example, a last check at 1,000 and now = 86,400,999 gives 86,399,999,
     * which is below the interval, so the method skips. A clock set backwards gives a negative
     * difference and also skips.
     */
    public static void maybeSilentCheck(Context context, CheckCallback callback) {
        if (!isReleaseApplicationId(context)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (now - prefs.getLong(PREF_LAST_SILENT_CHECK_MS, 0L) < SILENT_CHECK_INTERVAL_MS) {
            return;
        }
        prefs.edit().putLong(PREF_LAST_SILENT_CHECK_MS, now).apply();
        checkForUpdate(context, callback);
    }

    /**
     * Can be called directly, so it checks the package id itself instead of relying on
     * maybeSilentCheck.
     */
    public static void checkForUpdate(Context context, CheckCallback callback) {
        EXECUTOR.execute(() -> {
            // Starts as ERROR, so any exception reports ERROR with a null release; release is
            // non-null only together with UPDATE_AVAILABLE.
            Result result = Result.ERROR;
            ReleaseInfo release = null;
            try {
                if (!isReleaseApplicationId(context)) {
                    result = Result.NOT_RELEASE_BUILD;
                } else {
                    ReleaseInfo latest = fetchLatestRelease();
                    if (latest == null) {
                        // fetchLatestRelease throws rather than returning null, so this branch
                        // only matters if that changes.
                        result = Result.UP_TO_DATE;
                    } else if (isNewerThanInstalled(latest)) {
                        result = Result.UPDATE_AVAILABLE;
                        release = latest;
                    } else {
                        result = Result.UP_TO_DATE;
                    }
                }
            } catch (Exception e) {
                PlayTalkLog.warn(TAG, "event=update_check_failed message=" + e.getMessage());
                result = Result.ERROR;
            }
            // With a null callback, the check and its logging still run and the result is dropped.
            if (callback != null) {
                Result finalResult = result;
                ReleaseInfo finalRelease = release;
                // Copies the results into effectively final locals, because the lambda cannot
                // capture the reassigned variables.
                Tools.runOnUiThread(() -> callback.onResult(finalResult, finalRelease));
            }
        });
    }

    public static void downloadApk(
            Context context,
            ReleaseInfo release,
            DownloadCallback callback) {
        EXECUTOR.execute(() -> {
            try {
                // Always targets the same path, launcher_updates/playtalk-update.apk under the app
                // cache dir.
                File dir = new File(context.getCacheDir(), APK_CACHE_DIR);
                // An existing directory is fine; the method fails only when the directory is
                // absent and mkdirs cannot create it.
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IOException("Could not create update cache dir");
                }
                File out = new File(dir, APK_FILE_NAME);
                PlayTalkChunkDownloader.Request request = new PlayTalkChunkDownloader.Request();
                request.url = PlayTalkDownloadHosts.rewrite(release.downloadUrl);
                request.dest = out;
                request.expectedSize = release.size;
                request.expectedSha256 = release.sha256;
                request.chunkSize = release.chunkSize;
                request.chunkSha256 = release.chunkSha256;
                // Reports 0 when the total is unknown and caps the value at 100; for example,
                // 30,000,000 of 60,000,000 bytes gives 3,000,000,000 / 60,000,000 = 50. Each tick
                // posts its own UI-thread task.
                request.progress = (downloaded, total) -> {
                    int percent = total > 0 ? (int) Math.min(100, downloaded * 100 / total) : 0;
                    Tools.runOnUiThread(() -> callback.onProgress(percent));
                };

                PlayTalkChunkDownloader.download(request);
                // Reached only when download returns without throwing, which is what the
                // "sha256=ok" log entry records.
                PlayTalkLog.info(TAG, "event=update_apk_ready version=" + release.version
                        + " bytes=" + out.length() + " sha256=ok");
                Tools.runOnUiThread(() -> callback.onComplete(out));
            } catch (Exception e) {
                PlayTalkLog.warn(TAG, "event=update_apk_failed message=" + e.getMessage());
                String message;
                // A Failure shows its reason as-is; any other exception falls back to its message
                // or, when that is null, its class name, so a bare NullPointerException reports
                // "NullPointerException".
                if (e instanceof PlayTalkChunkDownloader.Failure) {
                    message = ((PlayTalkChunkDownloader.Failure) e).reason;
                } else {
                    message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                }
                Tools.runOnUiThread(() -> callback.onError(message));
            }
        });
    }

    /**
     * On Android 8 and later without permission to install unknown apps, this opens that settings
     * page for the package and returns, and the install does not resume on its own, so the caller
     * must call again. Otherwise it shares the APK through the "<package>.errorreport"
     * FileProvider authority with a read grant; getUriForFile throws IllegalArgumentException if
     * that provider does not cover the file's directory.
     */
    public static void promptInstall(Activity activity, File apkFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            Intent settings = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(settings);
            return;
        }

        Uri uri = FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".errorreport",
                apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Needed in case the context has no task of its own, and lets the installer open in a
        // separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * A blocking network fetch; it throws when the manifest lacks a version or package entry, or
     * when the package name is not an accepted APK for the manifest's channel.
     */
    static ReleaseInfo fetchLatestRelease() throws IOException {
        String url = PlayTalkConfig.distributionManifestUrl();
        PlayTalkLog.info(TAG, "event=update_manifest_fetch url=" + url);
        PlayTalkManifest manifest = PlayTalkManifest.parse(DownloadUtils.downloadString(url));
        if (manifest.version == null || manifest.version.isEmpty() || manifest.packageFile == null) {
            throw new IOException("Distribution manifest has no launcher package");
        }
        PlayTalkManifest.Entry pkg = manifest.packageFile;
        if (!isInstallableApkName(pkg.name, manifest.channel)) {
            throw new IOException("Manifest package is not a PlayTalk APK: " + pkg.name);
        }
        ReleaseInfo release = new ReleaseInfo(
                manifest.version,
                manifest.versionCode,
                manifest.version.startsWith("v") ? manifest.version : "v" + manifest.version,
                pkg.name,
                manifest.resolve(pkg.path),
                pkg.size,
                pkg.sha256,
                pkg.chunkSize > 0 ? pkg.chunkSize : manifest.chunkSize,
                pkg.chunkSha256);
        // Computed here only for the log line; checkForUpdate runs the same comparison again to
        // decide its result.
        boolean update = isNewerThanInstalled(release);
        PlayTalkLog.info(TAG, "event=update_check remoteVersion=" + release.version
                + " remoteVersionCode=" + release.versionCode
                + " localVersion=" + BuildConfig.PLAYTALK_DISPLAY_VERSION
                + " localVersionCode=" + BuildConfig.VERSION_CODE
                + " update=" + update);
        return release;
    }

    /**
     * On the "beta" channel, only names starting with "PlayTalkBeta-" and ending in ".apk" pass.
     * Any other channel, including null, uses the release rule, so "PlayTalkBeta-1.2.apk" fails
     * there because it doesn't start with "PlayTalk-".
     */
    static boolean isInstallableApkName(String assetName, String channel) {
        if (assetName == null || !assetName.endsWith(".apk")) {
            return false;
        }
        if ("beta".equals(channel)) {
            return assetName.startsWith("PlayTalkBeta-");
        }
        return isReleaseApkAsset(assetName);
    }

    /**
     * Case-sensitive: "PlayTalk-1.2.apk" passes, while "PlayTalk-debug-1.2.apk" and
     * "playtalk-1.2.apk" fail.
     */
    static boolean isReleaseApkAsset(String assetName) {
        if (assetName == null || !assetName.endsWith(".apk")) {
            return false;
        }
        if (!assetName.startsWith("PlayTalk-")) {
            return false;
        }
        return !assetName.startsWith("PlayTalk-debug-");
    }

    static String normalizeTagVersion(String tagName) {
        return PlayTalkUpdatePolicy.normalizeTagVersion(tagName);
    }

    /**
     * A null release never counts as an update.
     */
    static boolean isNewerThanInstalled(ReleaseInfo release) {
        if (release == null) return false;
        return isNewerThanInstalled(release.version, release.versionCode);
    }

    /**
     * Passes 0 as the remote version code.
     */
    static boolean isNewerThanInstalled(String version) {
        return isNewerThanInstalled(version, 0);
    }

    /**
     * The installed version and code come from BuildConfig, like the label in
     * PlayTalkLauncherVersion and the values in the fetchLatestRelease log line.
     */
    static boolean isNewerThanInstalled(String version, int versionCode) {
        return PlayTalkUpdatePolicy.isUpdate(
                version, versionCode, BuildConfig.PLAYTALK_DISPLAY_VERSION, BuildConfig.VERSION_CODE);
    }

    static int compareSemver(String a, String b) {
        return PlayTalkUpdatePolicy.compareSemver(a, b);
    }

    /**
     * downloadApk combines these two names with the app cache dir to build its target path.
     */
    private static final String APK_CACHE_DIR = "launcher_updates";
    private static final String APK_FILE_NAME = "playtalk-update.apk";
}
