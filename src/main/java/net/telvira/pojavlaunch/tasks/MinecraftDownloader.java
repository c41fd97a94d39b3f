/*
 * Resolves the requested version and each version it inherits from, and gathers every file they
 * name into one task map keyed by local path. Files that are missing or fail their size and SHA-1
 * check are then downloaded, with percent, megabytes and speed reported under DOWNLOAD_MINECRAFT.
 * Version JSONs and asset indexes are fetched during resolution, because their contents decide the
 * remaining tasks. The work runs on the shared executor, and start clears the progress before
 * calling the listener on either outcome.
 */
package net.telvira.pojavlaunch.tasks;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.kdt.mcgui.ProgressLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telvira.pojavlaunch.JMinecraftVersionList;
import net.telvira.pojavlaunch.PlayTalkHashes;
import net.telvira.pojavlaunch.PojavApplication;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.utils.DownloadUtils;

/**
 * Downloads a version and the versions it inherits from: version JSON, client jar, libraries,
 * asset index and asset objects. Files already present with the expected size and SHA-1 are kept.
 */
public class MinecraftDownloader {
    private static final String ASSET_OBJECTS_URL = "https://resources.download.minecraft.net/";

    /**
     * One file to fetch; a null sha1 or a size of 0 or less switches that check off in isPresent.
     */
    private static final class Task {
        final String url;
        final File file;
        final String sha1;
        final long size;

        Task(String url, File file, String sha1, long size) {
            this.url = url;
            this.file = file;
            this.sha1 = sha1;
            this.size = size;
        }
    }

    /** Runs in the background; the listener is called from the worker thread. */
    public void start(Activity activity, JMinecraftVersionList.Version version, String versionName,
                      AsyncMinecraftDownloader.DoneListener listener) {
        // Any Throwable, parse errors included, reaches onDownloadFailed; the listener runs on the
        // worker thread, so UI work in it has to be posted.
        PojavApplication.sExecutorService.execute(() -> {
            // Cleared before the listener is told, so the outcome that it shows stays on screen.
            try {
                download(version, versionName);
                ProgressLayout.clearProgress(ProgressLayout.DOWNLOAD_MINECRAFT);
                listener.onDownloadDone();
            } catch (Throwable th) {
                ProgressLayout.clearProgress(ProgressLayout.DOWNLOAD_MINECRAFT);
                listener.onDownloadFailed(th);
            }
        });
    }

    private void download(JMinecraftVersionList.Version listed, String versionName) throws Exception {
        ProgressLayout.setProgress(ProgressLayout.DOWNLOAD_MINECRAFT, 0, R.string.newdl_starting);
        Map<String, Task> tasks = new LinkedHashMap<>();
        String id = versionName;
        JMinecraftVersionList.Version first = listed;
        // Walks the inheritsFrom chain until it is null or empty, e.g.
        // fabric-loader-0.19.5-1.21.11 then 1.21.11. The given entry serves only the first id;
        // later ids are looked up in the release table.
        while (Tools.isValidString(id)) {
            JMinecraftVersionList.Version version = resolveVersion(id, first);
            first = null;
            collect(id, version, tasks);
            id = version.inheritsFrom;
        }
        List<Task> todo = new ArrayList<>();
        long totalBytes = 0;
        for (Task task : tasks.values()) {
            // The total counts only files still to fetch, and a size of 0 or less adds nothing to
            // it.
            if (!isPresent(task)) {
                todo.add(task);
                totalBytes += Math.max(0, task.size);
            }
        }
        long doneBytes = 0;
        long startedMs = System.currentTimeMillis();
        for (Task task : todo) {
            fetch(task);
            // Progress uses the real file length, which can pass the declared total, so the
            // percent is capped at 100, and with no known total it reads 100. With 200 MB to fetch
            // and 50 MB done it reads 25.
            doneBytes += task.file.length();
            // The one-millisecond floor keeps the speed from dividing by zero right after the
            // start.
            double seconds = Math.max(0.001, (System.currentTimeMillis() - startedMs) / 1000.0);
            int percent = totalBytes > 0 ? (int) Math.min(100, doneBytes * 100 / totalBytes) : 100;
            // The message arguments are done MB, total MB and MB per second.
            ProgressLayout.setProgress(ProgressLayout.DOWNLOAD_MINECRAFT, percent,
                    R.string.newdl_downloading_game_files_size,
                    doneBytes / 1048576.0, totalBytes / 1048576.0, doneBytes / 1048576.0 / seconds);
        }
    }

    /** The local version JSON, else the one that the release table or the given entry names. */
    private JMinecraftVersionList.Version resolveVersion(String id, JMinecraftVersionList.Version listed)
            throws IOException {
        File json = new File(Tools.DIR_HOME_VERSION, id + File.separator + id + ".json");
        // An existing JSON is read as it is; only a missing one is downloaded, from the given
        // entry or from the release table.
        if (!json.isFile()) {
            ProgressLayout.setProgress(ProgressLayout.DOWNLOAD_MINECRAFT, 0,
                    R.string.newdl_downloading_metadata, id);
            if (listed == null) listed = findListed(id);
            if (listed == null || listed.url == null) {
                throw new IOException("Version " + id + " is neither installed nor listed");
            }
            DownloadUtils.downloadFile(listed.url, json);
        }
        return Tools.GLOBAL_GSON.fromJson(Tools.read(json.getAbsolutePath()),
                JMinecraftVersionList.Version.class);
    }

    private static JMinecraftVersionList.Version findListed(String id) {
        Object table = ExtraCore.getValue("release_table");
        // Null when the manifest was never fetched or its fetch failed, so only installed versions
        // resolve in that case.
        if (!(table instanceof JMinecraftVersionList)) return null;
        JMinecraftVersionList list = (JMinecraftVersionList) table;
        if (list.versions == null) return null;
        for (JMinecraftVersionList.Version version : list.versions) {
            if (id.equals(version.id)) return version;
        }
        return null;
    }

    private void collect(String id, JMinecraftVersionList.Version version, Map<String, Task> tasks)
            throws IOException {
        JMinecraftVersionList.Artifact client = version.downloads == null ? null : version.downloads.get("client");
        // The client jar goes to versions/<id>/<id>.jar, beside its JSON.
        if (client != null) {
            add(tasks, new Task(client.url,
                    new File(Tools.DIR_HOME_VERSION, id + File.separator + id + ".jar"), client.sha1, client.size));
        }
        if (version.libraries != null) {
            for (JMinecraftVersionList.Library library : version.libraries) {
                JMinecraftVersionList.Artifact artifact =
                        library.downloads == null ? null : library.downloads.artifact;
                // Mojang-style entries with an artifact URL come first; otherwise a Maven name
                // plus repository URL builds the path, and a library with neither is skipped.
                if (artifact != null && artifact.url != null) {
                    add(tasks, new Task(artifact.url, new File(Tools.DIR_HOME_LIBRARY, artifact.path),
                            artifact.sha1, artifact.size));
                } else if (library.name != null && library.url != null) {
                    String path = mavenPath(library.name);
                    // A slash is added only when missing, so the join never doubles it.
                    String base = library.url.endsWith("/") ? library.url : library.url + "/";
                    add(tasks, new Task(base + path, new File(Tools.DIR_HOME_LIBRARY, path),
                            library.sha1, library.size));
                }
            }
        }
        if (version.assetIndex != null && version.assetIndex.url != null) {
            File index = new File(Tools.ASSETS_PATH, "indexes" + File.separator + version.assetIndex.id + ".json");
            Task indexTask = new Task(version.assetIndex.url, index, version.assetIndex.sha1, version.assetIndex.size);
            // Fetched now rather than queued, because its objects list decides which asset tasks
            // exist.
            if (!isPresent(indexTask)) fetch(indexTask);
            JsonObject objects = Tools.GLOBAL_GSON.fromJson(Tools.read(index.getAbsolutePath()), JsonObject.class)
                    .getAsJsonObject("objects");
            for (String name : objects.keySet()) {
                JsonObject object = objects.getAsJsonObject(name);
                String hash = object.get("hash").getAsString();
                // Objects sit in a folder named by the hash's first two characters, and the hash
                // also serves as the SHA-1 for isPresent.
                String path = hash.substring(0, 2) + "/" + hash;
                add(tasks, new Task(ASSET_OBJECTS_URL + path,
                        new File(Tools.ASSETS_PATH, "objects" + File.separator + path),
                        hash, object.get("size").getAsLong()));
            }
        }
    }

    private static void add(Map<String, Task> tasks, Task task) {
        // First entry wins per absolute path, so a child version's entry beats its parent's for
        // the same file and each file is fetched once.
        tasks.putIfAbsent(task.file.getAbsolutePath(), task);
    }

    /** group:artifact:version becomes group/path/artifact/version/artifact-version.jar. */
    static String mavenPath(String name) {
        // net.fabricmc:fabric-loader:0.19.5 gives
        // net/fabricmc/fabric-loader/0.19.5/fabric-loader-0.19.5.jar. Fewer than three parts
        // throws, and parts past the third are ignored.
        String[] parts = name.split(":");
        return parts[0].replace('.', '/') + "/" + parts[1] + "/" + parts[2] + "/"
                + parts[1] + "-" + parts[2] + ".jar";
    }

    /** A file that fails its check is removed, so that the next run downloads it again. */
    private static void fetch(Task task) throws IOException {
        DownloadUtils.downloadFile(task.url, task.file);
        if (!isPresent(task)) {
            // Deleting the bad file keeps a later isPresent from trusting it, and the throw fails
            // the whole download.
            task.file.delete();
            throw new IOException("Downloaded file does not match its SHA-1: " + task.file.getName());
        }
    }

    private static boolean isPresent(Task task) throws IOException {
        if (!task.file.isFile()) return false;
        // The cheap length test runs first, so a wrong-length file is never hashed.
        if (task.size > 0 && task.file.length() != task.size) return false;
        // Compared ignoring case, so expected hashes in upper or lower case both match.
        return task.sha1 == null || task.sha1.equalsIgnoreCase(sha1(task.file));
    }

    private static String sha1(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            try (InputStream in = new FileInputStream(file)) {
                // Reads in 64 KiB chunks, so large jars are never held in memory whole.
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            return PlayTalkHashes.hex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this only wraps the checked exception.
            throw new IOException(e);
        }
    }
}
