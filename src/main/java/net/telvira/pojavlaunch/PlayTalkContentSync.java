/*
 * Downloads every file a remote manifest lists into the payload directory, skipping files whose
 * SHA-256 already matches, then writes a receipt of what was installed. ensure fetches and parses
 * the manifest and calls sync, which hands each file to a small thread pool where downloadOne
 * drives the chunk downloader. All workers add to one shared byte counter, and report turns that
 * counter into a percentage. When the manifest cannot be fetched, receiptSatisfied lets an earlier
 * complete sync stand, but only if every file it records still matches its size and hash. The
 * whole run holds the class lock, so concurrent callers run one after another.
 */
package net.telvira.pojavlaunch;

import android.content.Context;

import com.kdt.mcgui.ProgressLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import net.telvira.pojavlaunch.utils.DownloadUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the launcher-managed Minecraft payload in sync with {@link PlayTalkManifest}. */
public final class PlayTalkContentSync {
    private static final String TAG = "PlayTalkContentSync";
    private static final String RECEIPT = "receipt.json";
    /**
     * At most this many files download at once; sync uses fewer threads when the manifest lists
     * fewer files.
     */
    private static final int FILE_CONCURRENCY = 4;

    private PlayTalkContentSync() {}

    public static void ensure(Context context) throws IOException {
        // The class-level lock keeps two syncs from writing the same payload files or the same
        // receipt at the same time.
        synchronized (PlayTalkContentSync.class) {
            Context app = context.getApplicationContext();
            File root = PlayTalkPayloads.root(app);
            // The IOException is thrown only if the directory is missing and mkdirs also reports
            // failure.
            if (!root.exists() && !root.mkdirs()) {
                throw new IOException("Could not create payload directory");
            }

            long startedMs = System.currentTimeMillis();
            PlayTalkManifest manifest;
            try {
                String manifestUrl = PlayTalkConfig.distributionManifestUrl();
                PlayTalkLog.info(TAG, "event=content_manifest_fetch url=" + manifestUrl);
                manifest = PlayTalkManifest.parse(DownloadUtils.downloadString(manifestUrl));
                PlayTalkLog.info(TAG, "event=content_manifest_fetch_ok elapsedMs="
                        + (System.currentTimeMillis() - startedMs));
            } catch (IOException manifestError) {
                // Offline fallback: a verified receipt of a previous sync is enough.
                if (receiptSatisfied(app)) {
                    PlayTalkLog.warn(TAG, "event=content_manifest_unavailable reason=using_receipt message="
                            + manifestError.getMessage());
                    return;
                }
                PlayTalkLog.warn(TAG, "event=content_manifest_unavailable reason=no_receipt message="
                        + manifestError.getMessage());
                // With no usable receipt, the original network error is rethrown so the caller
                // sees why the sync failed.
                throw manifestError;
            }
            try {
                sync(app, manifest, startedMs);
            } finally {
                // Progress is cleared whether sync finishes or throws.
                ProgressLayout.clearProgress(ProgressLayout.DOWNLOAD_MINECRAFT);
            }
        }
    }

    private static void sync(Context app, PlayTalkManifest manifest, long startedMs) throws IOException {
        final List<PlayTalkManifest.Entry> entries = manifest.contentFiles();
        long total = 0L;
        for (PlayTalkManifest.Entry entry : entries) {
            // Negative sizes count as zero, so the total used as the percentage denominator never
            // goes below zero.
            total += Math.max(0L, entry.size);
        }
        final long expectedBytes = total;

        PlayTalkLog.info(TAG, "event=content_sync_start version=" + manifest.version
                + " files=" + entries.size()
                + " bytes=" + expectedBytes
                + " fileConcurrency=" + FILE_CONCURRENCY);

        final AtomicLong received = new AtomicLong(0L);
        ExecutorService pool = Executors.newFixedThreadPool(
                Math.min(FILE_CONCURRENCY, Math.max(1, entries.size())));
        List<Future<?>> futures = new ArrayList<>();
        try {
            for (final PlayTalkManifest.Entry entry : entries) {
                futures.add(pool.submit(() -> {
                    try {
                        downloadOne(app, manifest, entry, expectedBytes, received);
                    } catch (IOException e) {
                        // Runnable cannot throw a checked exception, so the IOException is wrapped
                        // here and unwrapped when the futures are read.
                        throw new RuntimeException(e);
                    }
                }));
            }
            IOException first = null;
            // Futures are awaited in submission order, and the first failure found stops the wait,
            // even if a later file failed sooner.
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    first = new IOException("Content sync interrupted", e);
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // The loop strips RuntimeException wrappers to reach the IOException thrown by
                    // downloadOne. A RuntimeException with no cause is kept and wrapped in a new
                    // IOException.
                    while (cause instanceof RuntimeException && cause.getCause() != null) {
                        cause = cause.getCause();
                    }
                    first = cause instanceof IOException
                            ? (IOException) cause
                            : new IOException(cause);
                }
                if (first != null) {
                    break;
                }
            }
            if (first != null) {
                for (Future<?> future : futures) {
                    // cancel(true) interrupts running workers, and report checks that flag so
                    // cancelled workers stop updating progress.
                    future.cancel(true);
                }
                throw first;
            }
        } finally {
            // On failure this interrupts anything still running. On success every future is
            // already done, so it only releases the threads.
            pool.shutdownNow();
        }

        // The receipt is written only after every entry succeeded, so a failed sync leaves any
        // earlier receipt in place.
        JSONArray receipt = new JSONArray();
        for (PlayTalkManifest.Entry entry : entries) {
            receipt.put(receiptEntry(entry));
        }
        writeReceipt(app, manifest, receipt);

        PlayTalkLog.info(TAG, "event=content_sync_complete version=" + manifest.version
                + " files=" + entries.size()
                + " bytes=" + expectedBytes
                + " elapsedMs=" + (System.currentTimeMillis() - startedMs));
    }

    private static void downloadOne(
            Context app,
            PlayTalkManifest manifest,
            PlayTalkManifest.Entry entry,
            long expectedBytes,
            AtomicLong received) throws IOException {
        File dest = PlayTalkPayloads.file(app, entry.dest);
        // A file already present with a matching hash counts in full toward progress and is not
        // downloaded again.
        if (dest.isFile() && PlayTalkHashes.matches(entry.sha256, PlayTalkHashes.sha256(dest))) {
            received.addAndGet(entry.size);
            report(received.get(), expectedBytes);
            return;
        }

        // Any partial download for dest is discarded before starting over, because the existing
        // file is absent or failed its hash check.
        PlayTalkChunkDownloader.discardPartial(dest);
        File parent = dest.getParentFile();
        // The isDirectory recheck covers another worker creating the same parent between the
        // exists and mkdirs calls.
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Could not create " + parent);
        }

        final AtomicLong fileLast = new AtomicLong(0L);
        PlayTalkChunkDownloader.Request request = new PlayTalkChunkDownloader.Request();
        request.url = PlayTalkDownloadHosts.rewrite(manifest.resolve(entry.path));
        request.dest = dest;
        request.expectedSize = entry.size;
        request.expectedSha256 = entry.sha256;
        request.chunkSha256 = entry.chunkSha256;
        // A positive per-entry chunk size takes precedence; otherwise the manifest-wide chunk size
        // is used.
        request.chunkSize = entry.chunkSize > 0 ? entry.chunkSize : manifest.chunkSize;
        request.threads = manifest.threads;
        request.progress = (downloaded, total) -> {
            // Only forward progress beyond what this file has already reported.
            long done = Math.max(0L, downloaded);
            long previous;
            // Callbacks may come from several download threads, so this compare-and-set loop adds
            // only the rise above the highest value this file has reported. For example, callbacks
            // of 100, 80 and 150 add 100, then nothing, then 50.
            do {
                previous = fileLast.get();
                if (done <= previous) {
                    return;
                }
            } while (!fileLast.compareAndSet(previous, done));
            long delta = done - previous;
            report(received.addAndGet(delta), expectedBytes);
        };
        PlayTalkChunkDownloader.download(request);
        // After the download, the shared counter is topped up to the full entry size, so finished
        // files add up to expectedBytes. If progress went past the size, remaining is negative and
        // nothing is subtracted.
        long remaining = entry.size - fileLast.get();
        if (remaining > 0L) {
            report(received.addAndGet(remaining), expectedBytes);
        }
        PlayTalkLog.info(TAG, "event=content_file_ready id=" + entry.id
                + " bytes=" + entry.size);
    }

    private static void report(long receivedBytes, long expectedBytes) {
        // Workers cancelled after a failure are interrupted and report nothing more.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        // For example, 150 of 600 bytes gives 25. The value is capped at 100, and a zero total
        // shows 0 instead of dividing by zero.
        int percent = expectedBytes > 0L
                ? (int) Math.min(100L, receivedBytes * 100L / expectedBytes)
                : 0;
        ProgressLayout.setProgress(
                ProgressLayout.DOWNLOAD_MINECRAFT,
                percent,
                R.string.playtalk_dl_content,
                percent);
    }

    private static JSONObject receiptEntry(PlayTalkManifest.Entry entry) {
        JSONObject item = new JSONObject();
        try {
            item.put("dest", entry.dest);
            item.put("sha256", entry.sha256);
            item.put("size", entry.size);
        } catch (JSONException ignored) {}
        return item;
    }

    private static void writeReceipt(Context app, PlayTalkManifest manifest, JSONArray files) throws IOException {
        JSONObject root = new JSONObject();
        try {
            root.put("version", manifest.version);
            root.put("versionCode", manifest.versionCode);
            root.put("files", files);
        } catch (JSONException e) {
            throw new IOException(e);
        }

        File receipt = new File(PlayTalkPayloads.root(app), RECEIPT);
        try (FileOutputStream out = new FileOutputStream(receipt)) {
            out.write(root.toString().getBytes("UTF-8"));
            // The file is synced to storage before returning, because an offline launch later
            // relies on this receipt.
            out.getFD().sync();
        }
    }

    private static boolean receiptSatisfied(Context app) {
        File receipt = new File(PlayTalkPayloads.root(app), RECEIPT);
        if (!receipt.isFile()) {
            return false;
        }
        try {
            JSONObject root = new JSONObject(Tools.read(receipt.getAbsolutePath()));
            JSONArray files = root.optJSONArray("files");
            // A missing or empty file list counts as unsatisfied, so the offline fallback needs at
            // least one recorded file.
            if (files == null || files.length() == 0) {
                return false;
            }
            for (int i = 0; i < files.length(); i++) {
                JSONObject item = files.getJSONObject(i);
                File file = PlayTalkPayloads.file(app, item.getString("dest"));
                // A missing size defaults to -1, which never equals a real file length, so such an
                // entry fails.
                if (!file.isFile() || file.length() != item.optLong("size", -1)) {
                    return false;
                }
                if (!PlayTalkHashes.matches(item.getString("sha256"), PlayTalkHashes.sha256(file))) {
                    return false;
                }
            }
            PlayTalkLog.info(TAG, "event=content_receipt_ok files=" + files.length());
            return true;
        } catch (Exception e) {
            PlayTalkLog.warn(TAG, "event=content_receipt_invalid message=" + e.getMessage());
            return false;
        }
    }
}
