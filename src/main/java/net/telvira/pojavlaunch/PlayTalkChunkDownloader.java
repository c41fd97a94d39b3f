/*
 * Downloads one URL to a local file, choosing between parallel HTTP range requests and a single
 * resumable stream. download probes the size and range support when no size is given, skips the
 * work when the existing file already matches the expected SHA-256, and checks the whole file's
 * hash after either path. In range mode planChunks splits the file. Chunk 0 is fetched first on
 * the caller's thread to catch servers that send the whole body, and the other chunks go to a
 * fixed thread pool. Each finished chunk is recorded in a .ptdl sidecar so a later call can skip
 * it. Transfers retry with exponential backoff, and a shared AtomicLong feeds the Progress
 * callback, with the bytes of failed attempts rolled back.
 */
package net.telvira.pojavlaunch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Parallel ranged download with optional per-chunk SHA-256, full-file SHA-256, retry, and resume.
 */
public final class PlayTalkChunkDownloader {
    private static final String TAG = "PlayTalkChunkDownloader";

    /**
     * Used when Request.threads is zero or negative; downloadParallel clamps any request to
     * 1..MAX_THREADS, and the pool never has more threads than chunks left to fetch.
     */
    public static final int DEFAULT_THREADS = 4;
    static final int MAX_THREADS = 6;
    /**
     * Default chunk size of 4 MiB; effectiveChunkSize may raise small requested sizes or, without
     * per-chunk hashes, shrink the size to the file length.
     */
    public static final int DEFAULT_CHUNK_SIZE = 4 * 1024 * 1024;

    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    /**
     * Total tries per chunk or per single stream, counting the first; with sleepBackoff the waits
     * between them are 1, 2 and 4 seconds.
     */
    private static final int MAX_ATTEMPTS = 4;
    private static final String USER_AGENT = "PlayTalk";
    /**
     * Limit of 1 GiB on a known length; an unknown length of -1 passes this check and ends up in
     * single-stream mode.
     */
    private static final long MAX_FILE_BYTES = 1024L * 1024L * 1024L;

    /**
     * Reason tag marking a hash mismatch; isRetryable treats it as retryable, so transferChunk
     * refetches a chunk that fails it.
     */
    public static final String REASON_CHECKSUM = "checksum";

    /**
     * IOException carrying a short machine-readable reason next to the message; download logs that
     * reason before rethrowing.
     */
    public static final class Failure extends IOException {
        public final String reason;
        public Failure(String reason, String message) {
            super(message);
            this.reason = reason;
        }
        public Failure(String reason, String message, Throwable cause) {
            super(message, cause);
            this.reason = reason;
        }
    }

    /**
     * Receives the bytes written so far and the expected total; the total can be -1, or equal to
     * done, when the length is unknown.
     */
    public interface Progress {
        void onProgress(long downloadedBytes, long totalBytes);
    }

    /**
     * Mutable input for download; only url and dest are required, and every other field has a
     * fallback.
     */
    public static final class Request {
        public String url;
        public File dest;
        /**
         * -1 makes download send a HEAD probe for the length and range support; a non-negative
         * value is trusted, and ranges are then assumed to work.
         */
        public long expectedSize = -1;
        /** Expected full SHA-256, or null/empty to skip final verification. */
        public String expectedSha256;
        /**
         * Worker count; zero or negative selects DEFAULT_THREADS, and values above MAX_THREADS are
         * cut down to it.
         */
        public int threads;
        /**
         * Requested chunk size in bytes; zero or negative selects DEFAULT_CHUNK_SIZE, and
         * effectiveChunkSize applies further lower limits.
         */
        public int chunkSize;
        /** Per-chunk SHA-256 in order, or null when skipped entirely. */
        public String[] chunkSha256;
        public Progress progress;
    }

    private PlayTalkChunkDownloader() {
    }

    /**
     * Runs one whole download and throws on failure. A failed ranged transfer leaves the partial
     * file and sidecar for a later resume, while a final hash mismatch deletes both.
     */
    public static void download(Request request) throws IOException {
        if (request == null || request.url == null || request.dest == null) {
            throw new IOException("Missing download request");
        }
        File directory = request.dest.getParentFile();
        // The isDirectory check covers mkdirs returning false because the directory appeared in
        // the meantime.
        if (directory != null && !directory.exists() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Could not create " + directory);
        }
        // Hex of the nanosecond clock, used only to tie together the log lines of one call.
        String downloadId = Long.toHexString(System.nanoTime());
        long startedMs = System.currentTimeMillis();

        // An existing file whose hash already matches ends the call with no network access; full
        // progress is reported only when the size is known.
        if (request.expectedSha256 != null && request.dest.isFile()
                && PlayTalkHashes.matches(request.expectedSha256, PlayTalkHashes.sha256(request.dest))) {
            PlayTalkLog.info(TAG, "event=download_skipped downloadId=" + downloadId
                    + " reason=sha256_match bytes=" + request.dest.length());
            if (request.progress != null && request.expectedSize >= 0) {
                request.progress.onProgress(request.expectedSize, request.expectedSize);
            }
            return;
        }

        long length = request.expectedSize;
        // A size given by the caller skips the probe, so ranges are assumed; a server that then
        // answers 200 is handled by the fallbacks below.
        boolean rangeSupported = true;
        if (length < 0) {
            Probe probe = probe(request.url, downloadId);
            length = probe.length;
            rangeSupported = probe.range;
        }
        if (length > MAX_FILE_BYTES) {
            throw new IOException("Refusing download larger than " + MAX_FILE_BYTES + " bytes");
        }
        // A zero-length target is created or truncated as an empty, synced file, and it still goes
        // through hash verification.
        if (length == 0) {
            FileOutputStream empty = new FileOutputStream(request.dest);
            try {
                empty.getFD().sync();
            } finally {
                empty.close();
            }
            verifyFull(request, downloadId);
            return;
        }

        int chunkSize = effectiveChunkSize(length, request.chunkSize, request.chunkSha256);
        // Example: a 10 MiB file with default settings gets 4 MiB chunks and range mode. A 1 MiB
        // file has its chunk size cut to 1 MiB, so length is not greater than chunkSize and it
        // goes single-stream. An unknown length of -1 is never greater either.
        boolean canParallel = rangeSupported && length > chunkSize;
        PlayTalkLog.info(TAG, "event=download_start downloadId=" + downloadId
                + " bytes=" + length
                + " mode=" + (canParallel ? "range" : "single")
                + " chunkSize=" + chunkSize
                + " host=" + hostOf(request.url));

        // Stays "single" for the log unless downloadParallel returns false, meaning the chunks
        // came through ranges; true means chunk 0 received the whole body instead.
        String mode = "single";
        try {
            if (canParallel) {
                try {
                    if (!downloadParallel(request, length, chunkSize, downloadId)) {
                        mode = "range";
                    }
                } catch (RangeNotSupported rangeNotSupported) {
                    PlayTalkLog.warn(TAG, "event=download_range_fallback downloadId=" + downloadId
                            + " reason=" + rangeNotSupported.getMessage());
                    discardPartial(request.dest);
                    singleStream(request, length, downloadId, false);
                }
            } else {
                // Without range mode the single stream may continue an existing partial file.
                singleStream(request, length, downloadId, true);
            }
            // The sidecar is removed only after the hash check passes; on a mismatch verifyFull
            // has already deleted the file and the sidecar.
            verifyFull(request, downloadId);
            deleteSidecar(request.dest);
            long elapsedMs = System.currentTimeMillis() - startedMs;
            PlayTalkLog.info(TAG, "event=download_complete downloadId=" + downloadId
                    + " mode=" + mode
                    + " bytes=" + request.dest.length()
                    + " elapsedMs=" + elapsedMs
                    + " sha256=" + (request.expectedSha256 == null ? "unchecked" : "ok"));
        } catch (Failure failure) {
            PlayTalkLog.warn(TAG, "event=download_failed downloadId=" + downloadId
                    + " reason=" + failure.reason + " message=" + failure.getMessage());
            throw failure;
        } catch (IOException ex) {
            PlayTalkLog.warn(TAG, "event=download_failed downloadId=" + downloadId
                    + " reason=io message=" + ex.getMessage());
            throw ex;
        }
    }

    /** Deletes a partial download and its sidecar file. */
    public static void discardPartial(File destination) {
        // A failed delete is only logged and sidecar removal still runs; a null destination is
        // skipped by both steps.
        if (destination != null && destination.exists() && !destination.delete()) {
            PlayTalkLog.warn(TAG, "event=download_discard_failed path=" + destination.getName());
        }
        deleteSidecar(destination);
    }

    /**
     * Splits [0, length) into inclusive [start, end] pairs. Example: 10485760 bytes in
     * 4194304-byte chunks gives [0,4194303], [4194304,8388607] and [8388608,10485759], the last
     * one 2097152 bytes. Non-positive input gives no chunks.
     */
    public static long[][] planChunks(long length, int chunkSize) {
        if (length <= 0 || chunkSize <= 0) {
            return new long[0][];
        }
        // Ceiling division, so a trailing partial chunk still gets an entry; the long casts keep
        // start offsets from overflowing int.
        int count = (int) ((length + chunkSize - 1L) / chunkSize);
        long[][] out = new long[count][];
        for (int i = 0; i < count; i++) {
            long start = (long) i * chunkSize;
            long end = Math.min(length - 1L, start + chunkSize - 1L);
            out[i] = new long[]{start, end};
        }
        return out;
    }

    /**
     * Chooses the chunk size actually used, starting from the requested size or the 4 MiB default.
     */
    static int effectiveChunkSize(long length, int requested, String[] chunkHashes) {
        int chunkSize = requested > 0 ? requested : DEFAULT_CHUNK_SIZE;
        if (chunkHashes != null && chunkHashes.length > 0) {
            // With hashes the boundaries must stay as requested, because chunkExpected looks up
            // hashes by chunk index; only sizes under 64 KiB are replaced, and the size is not cut
            // to the length.
            if (chunkSize < 64 * 1024) {
                chunkSize = DEFAULT_CHUNK_SIZE;
            }
            return chunkSize;
        }
        // Without hashes the minimum is 256 KiB, so a request of 100000 becomes 262144. A size
        // above a known length is then cut to that length.
        if (chunkSize < 256 * 1024) {
            chunkSize = 256 * 1024;
        }
        if (length > 0 && chunkSize > length) {
            chunkSize = (int) length;
        }
        return chunkSize;
    }

    /**
     * Returns true when chunk 0 got the whole body and the file was written in one piece, and
     * false when every chunk went through ranges or was already recorded. Throws RangeNotSupported
     * when a later chunk is answered with 200.
     */
    private static boolean downloadParallel(Request request, long length, int chunkSize, String downloadId)
            throws IOException {
        final long[][] plan = planChunks(length, chunkSize);
        Sidecar stateLoad = Sidecar.load(request.dest, length, request.expectedSha256, chunkSize);
        // Recorded chunks that reach past the current file length cannot be trusted, so that state
        // is marked incompatible; any incompatible state is deleted and replaced by an empty,
        // compatible one.
        if (stateLoad.compatible && !sidecarCoversFile(request.dest, stateLoad, plan)) {
            stateLoad = new Sidecar(length, request.expectedSha256, chunkSize, false);
        }
        if (!stateLoad.compatible) {
            deleteSidecar(request.dest);
            stateLoad = new Sidecar(length, request.expectedSha256, chunkSize);
        }
        final Sidecar state = stateLoad;
        // Progress starts from the bytes of chunks already recorded, so a resumed download shows
        // its earlier progress at once.
        final AtomicLong rangedDone = new AtomicLong(state.completedBytes(plan));
        report(request, rangedDone.get(), length);

        final AtomicBoolean fullBodyReturned = new AtomicBoolean(false);
        // Chunk 0 is fetched alone on this thread with maySignalFull set, so a server that ignores
        // Range has the whole file written here before any worker seeks into it.
        if (!state.done.contains(0)) {
            Transfer firstTransfer = transferChunk(request, plan[0], 0, length, downloadId, true, rangedDone);
            if (firstTransfer == Transfer.FULL) {
                return true;
            }
            state.mark(request.dest, 0);
        }

        try (RandomAccessFile file = new RandomAccessFile(request.dest, "rw")) {
            // Sets the file to its final size so workers can seek to any chunk offset; chunks
            // already written keep their bytes.
            if (file.length() != length) {
                file.setLength(length);
            }
        }

        int threads = request.threads > 0 ? request.threads : DEFAULT_THREADS;
        if (threads > MAX_THREADS) {
            threads = MAX_THREADS;
        }
        if (threads < 1) {
            threads = 1;
        }
        List<Integer> todo = new ArrayList<>();
        for (int i = 0; i < plan.length; i++) {
            if (!state.done.contains(i)) {
                todo.add(i);
            }
        }
        // Every chunk is already recorded, so nothing is fetched and the call counts as range
        // mode.
        if (todo.isEmpty()) {
            return false;
        }

        // The pool is never larger than the number of chunks still to fetch.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(threads, todo.size()));
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (final int chunkIndex : todo) {
                futures.add(executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (fullBodyReturned.get()) {
                                return;
                            }
                            Transfer transfer = transferChunk(
                                    request,
                                    plan[chunkIndex],
                                    chunkIndex,
                                    length,
                                    downloadId,
                                    false,
                                    rangedDone);
                            if (transfer == Transfer.FULL) {
                                fullBodyReturned.set(true);
                                return;
                            }
                            // The chunk is recorded only after its bytes were synced and its hash
                            // checked; mark is synchronized, and it rewrites the sidecar.
                            state.mark(request.dest, chunkIndex);
                        } catch (IOException ex) {
                            // Runnable.run cannot throw checked exceptions, so the IOException is
                            // wrapped here and unwrapped again below.
                            throw new RuntimeException(ex);
                        }
                    }
                }));
            }
            for (Future<?> future : futures) {
                try {
                    // Futures are awaited in submission order. The first failure stops the pool,
                    // interrupting running transfers, and waits up to 3 seconds for them to end.
                    future.get();
                } catch (Exception ex) {
                    executor.shutdownNow();
                    try {
                        executor.awaitTermination(3, TimeUnit.SECONDS);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                    }
                    // ExecutionException wraps the worker's RuntimeException, whose cause is the
                    // original IOException; rethrowing that keeps the Failure and
                    // RangeNotSupported types for download's handlers.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    if (cause instanceof RuntimeException && cause.getCause() instanceof IOException) {
                        throw (IOException) cause.getCause();
                    }
                    if (cause instanceof IOException) {
                        throw (IOException) cause;
                    }
                    throw new IOException("Chunk download failed", cause);
                }
            }
        } finally {
            executor.shutdownNow();
        }
        if (fullBodyReturned.get()) {
            throw new RangeNotSupported("later chunk returned 200");
        }
        return false;
    }

    /**
     * True when the file is long enough to hold every recorded chunk. With the 10 MiB plan and
     * done {0,2}, the file needs at least 10485760 bytes. An index outside the plan, or a missing
     * file, fails the check.
     */
    private static boolean sidecarCoversFile(File destination, Sidecar sidecar, long[][] plan) {
        if (sidecar.done.isEmpty()) {
            return true;
        }
        if (destination == null || !destination.isFile()) {
            return false;
        }
        long needed = 0;
        for (int index : sidecar.done) {
            if (index < 0 || index >= plan.length) {
                return false;
            }
            needed = Math.max(needed, plan[index][1] + 1L);
        }
        return destination.length() >= needed;
    }

    /**
     * Fetches one inclusive range into dest at its offset, with up to MAX_ATTEMPTS tries. Returns
     * FULL only with maySignalFull after a 200 body has been written whole; otherwise returns
     * RANGE once the chunk is synced and any expected hash matches.
     */
    private static Transfer transferChunk(Request request, long[] range, int chunkIndex, long totalLength,
                                          String downloadId, boolean maySignalFull,
                                          AtomicLong progressBytes) throws IOException {
        long start = range[0];
        long end = range[1];
        long expectedInChunk = end - start + 1;

        IOException lastError = null;
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            // Counts the bytes this attempt added to the shared progress, so rollback can remove
            // them if the attempt fails and progress never counts a chunk twice.
            long bytesDownloaded = 0;
            HttpURLConnection connection = null;
            try {
                connection = open(request.url);
                // Both ends are inclusive, matching the pairs from planChunks.
                connection.setRequestProperty("Range", "bytes=" + start + "-" + end);
                connection.connect();
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    if (maySignalFull) {
                        PlayTalkLog.warn(TAG, "event=download_range_fallback downloadId=" + downloadId
                                + " reason=status_200 chunk=" + chunkIndex);
                        writeFull(connection.getInputStream(), request.dest, request,
                                totalLength > 0 ? totalLength : -1, progressBytes);
                        return Transfer.FULL;
                    }
                    throw new RangeNotSupported("status 200 on chunk " + chunkIndex);
                }
                // Any status other than 206 becomes an error starting with "HTTP ". isRetryable
                // gives up on 4xx except 408 and 429, so "HTTP 404 for chunk 3" fails at once
                // while a 503 is retried.
                if (status != HttpURLConnection.HTTP_PARTIAL) {
                    lastError = new IOException("HTTP " + status + " for chunk " + chunkIndex);
                    rollback(progressBytes, bytesDownloaded);
                    if (!isRetryable(lastError) || attempt == MAX_ATTEMPTS) {
                        throw lastError;
                    }
                    PlayTalkLog.warn(TAG, "event=download_chunk_retry downloadId=" + downloadId
                            + " chunk=" + chunkIndex + " attempt=" + attempt);
                    sleepBackoff(attempt);
                    continue;
                }

                MessageDigest digest = PlayTalkHashes.newDigest();
                byte[] buffer = new byte[64 * 1024];
                InputStream stream = connection.getInputStream();
                try {
                    RandomAccessFile file = new RandomAccessFile(request.dest, "rw");
                    try {
                        file.seek(start);
                        long remaining = expectedInChunk;
                        // Exactly expectedInChunk bytes are read, and any further bytes are never
                        // consumed. An early end of stream is a retryable error that restarts the
                        // chunk from its start offset.
                        while (remaining > 0) {
                            int want = (int) Math.min(buffer.length, remaining);
                            int read = stream.read(buffer, 0, want);
                            if (read < 0) {
                                throw new IOException("Unexpected EOF in chunk " + chunkIndex);
                            }
                            file.write(buffer, 0, read);
                            digest.update(buffer, 0, read);
                            remaining -= read;
                            bytesDownloaded += read;
                            if (progressBytes != null) {
                                report(request, progressBytes.addAndGet(read), totalLength);
                            }
                        }
                        // Synced before the hash is compared and before the caller records the
                        // chunk in the sidecar.
                        file.getFD().sync();
                    } finally {
                        file.close();
                    }
                } finally {
                    stream.close();
                }

                String actual = PlayTalkHashes.hex(digest.digest());
                String expected = chunkExpected(request, chunkIndex);
                // A null expected hash skips per-chunk verification; a mismatch throws a checksum
                // Failure, which the handler below retries.
                if (expected != null && !PlayTalkHashes.matches(expected, actual)) {
                    throw new Failure(REASON_CHECKSUM, "Chunk " + chunkIndex + " sha256 mismatch");
                }
                return Transfer.RANGE;
            } catch (RangeNotSupported ex) {
                rollback(progressBytes, bytesDownloaded);
                throw ex;
            } catch (Failure ex) {
                lastError = ex;
                rollback(progressBytes, bytesDownloaded);
                // Only checksum Failures are retried; a Failure with any other reason ends the
                // chunk at once.
                if (!REASON_CHECKSUM.equals(ex.reason) || attempt == MAX_ATTEMPTS) {
                    throw lastError;
                }
                PlayTalkLog.warn(TAG, "event=download_chunk_retry downloadId=" + downloadId
                        + " chunk=" + chunkIndex + " attempt=" + attempt);
                sleepBackoff(attempt);
            } catch (IOException ex) {
                lastError = ex;
                rollback(progressBytes, bytesDownloaded);
                if (!isRetryable(ex) || attempt == MAX_ATTEMPTS) {
                    throw ex;
                }
                PlayTalkLog.warn(TAG, "event=download_chunk_retry downloadId=" + downloadId
                        + " chunk=" + chunkIndex + " attempt=" + attempt);
                sleepBackoff(attempt);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        throw lastError == null ? new IOException("Chunk " + chunkIndex + " failed") : lastError;
    }

    /**
     * RANGE means the chunk's bytes were written at its offset; FULL means the whole file was
     * written from a 200 response.
     */
    private enum Transfer {
        RANGE,
        FULL
    }

    /**
     * Returns null when the array is absent or too short, or when its entry for that index is null
     * or empty.
     */
    private static String chunkExpected(Request request, int index) {
        if (request.chunkSha256 == null || index < 0 || index >= request.chunkSha256.length) {
            return null;
        }
        String value = request.chunkSha256[index];
        return (value == null || value.isEmpty()) ? null : value;
    }

    /**
     * Replaces dest with the whole response body. The progress counter is set to the absolute byte
     * count instead of added to, because chunk bytes counted earlier went away with the old file.
     */
    private static void writeFull(InputStream input, File destination, Request request, long totalLength,
                                  AtomicLong progressBytes) throws IOException {
        if (destination.exists() && !destination.delete()) {
            throw new IOException("Could not replace " + destination.getName());
        }
        byte[] buffer = new byte[64 * 1024];
        long done = 0;
        FileOutputStream output = new FileOutputStream(destination);
        try {
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                if (read == 0) {
                    continue;
                }
                output.write(buffer, 0, read);
                done += read;
                if (progressBytes != null) {
                    progressBytes.set(done);
                    report(request, done, totalLength > 0 ? totalLength : done);
                } else if (request.progress != null) {
                    request.progress.onProgress(done, totalLength);
                }
            }
            output.getFD().sync();
        } finally {
            output.close();
        }
    }

    /**
     * Subtracts a failed attempt's bytes from the shared progress, clamping at zero.
     */
    private static void rollback(AtomicLong progressBytes, long amount) {
        if (progressBytes == null || amount <= 0) {
            return;
        }
        if (progressBytes.addAndGet(-amount) < 0) {
            progressBytes.set(0);
        }
    }

    /**
     * Streams the body into dest in one request per attempt. With resume, an existing partial file
     * is continued through an open-ended Range request; without it, any existing file is deleted
     * first.
     */
    private static void singleStream(Request request, long totalLength, String downloadId, boolean resume)
            throws IOException {
        long resumeFrom = resume && request.dest.isFile() ? request.dest.length() : 0;
        if (!resume && request.dest.exists() && !request.dest.delete()) {
            throw new IOException("Could not reset " + request.dest.getName());
        }
        // A partial larger than the known total is deleted. One exactly equal is reported complete
        // without any request and is left for hash verification.
        if (resume && totalLength > 0 && resumeFrom > totalLength) {
            if (!request.dest.delete()) {
                throw new IOException("Could not reset oversized partial");
            }
            resumeFrom = 0;
        }
        if (resume && totalLength > 0 && resumeFrom == totalLength) {
            report(request, resumeFrom, totalLength);
            return;
        }

        IOException lastError = null;
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = open(request.url);
                // Recomputed on each attempt, so a retry continues from whatever bytes the failed
                // attempt already appended.
                if (resume && request.dest.isFile()) {
                    resumeFrom = request.dest.length();
                } else {
                    resumeFrom = 0;
                }
                if (resumeFrom > 0) {
                    connection.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
                }
                connection.connect();
                int status = connection.getResponseCode();
                boolean append;
                long done;
                // 206 appends at the resume offset. 200 means the server sent the full body, so
                // the file is overwritten from zero. 416 with a partial file is taken as already
                // complete.
                if (status == HttpURLConnection.HTTP_PARTIAL && resumeFrom > 0) {
                    append = true;
                    done = resumeFrom;
                } else if (status == HttpURLConnection.HTTP_OK) {
                    append = false;
                    done = 0;
                } else if (status == 416 && resumeFrom > 0) {
                    PlayTalkLog.info(TAG, "event=download_range_complete downloadId=" + downloadId
                            + " bytes=" + resumeFrom);
                    report(request, resumeFrom, totalLength > 0 ? totalLength : resumeFrom);
                    return;
                } else {
                    throw new IOException("HTTP " + status);
                }

                long expected = totalLength;
                // Example: total unknown, 300 bytes resumed and a 206 with Content-Length 700 give
                // an expected total of 1000, while a 200 with Content-Length 700 gives 700. With
                // no length at all, expected keeps the given value.
                if (expected <= 0) {
                    long contentLength = contentLengthOf(connection);
                    if (contentLength > 0) {
                        expected = append ? done + contentLength : contentLength;
                    }
                }

                byte[] buffer = new byte[64 * 1024];
                InputStream input = connection.getInputStream();
                try {
                    FileOutputStream output = new FileOutputStream(request.dest, append);
                    try {
                        while (true) {
                            int read = input.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            if (read == 0) {
                                continue;
                            }
                            output.write(buffer, 0, read);
                            done += read;
                            report(request, done, expected);
                        }
                        output.getFD().sync();
                    } finally {
                        output.close();
                    }
                } finally {
                    input.close();
                }
                return;
            } catch (IOException ex) {
                lastError = ex;
                // Stops on the last attempt or on a non-retryable error such as a 404; other
                // errors back off and reconnect.
                if (attempt == MAX_ATTEMPTS || !isRetryable(ex)) {
                    throw lastError;
                }
                PlayTalkLog.warn(TAG, "event=download_single_retry downloadId=" + downloadId
                        + " attempt=" + attempt + " message=" + ex.getMessage());
                sleepBackoff(attempt);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        throw lastError == null ? new IOException("Download failed") : lastError;
    }

    /**
     * An absent or empty expected hash skips the check. A mismatch deletes the file and sidecar,
     * so the next call starts over, and throws a checksum Failure that download passes on without
     * retrying.
     */
    private static void verifyFull(Request request, String downloadId) throws IOException {
        if (request.expectedSha256 == null || request.expectedSha256.isEmpty()) {
            return;
        }
        String actual = PlayTalkHashes.sha256(request.dest);
        if (!PlayTalkHashes.matches(request.expectedSha256, actual)) {
            PlayTalkLog.warn(TAG, "event=download_sha256_mismatch downloadId=" + downloadId
                    + " expected=" + request.expectedSha256 + " actual=" + actual);
            discardPartial(request.dest);
            throw new Failure(REASON_CHECKSUM, "sha256 mismatch");
        }
    }

    /**
     * A length of -1 means unknown; range tells whether ranged requests should be tried.
     */
    private static final class Probe {
        final long length;
        final boolean range;
        Probe(long length, boolean range) {
            this.length = length;
            this.range = range;
        }
    }

    /**
     * Thrown when a ranged chunk request is answered with 200; isRetryable never retries it, and
     * download falls back to a fresh single stream.
     */
    private static final class RangeNotSupported extends IOException {
        RangeNotSupported(String message) {
            super(message);
        }
    }

    /**
     * Sends a HEAD request. A non-2xx status or any IO error yields an unknown length with ranges
     * assumed; with length -1, download then takes the single-stream path.
     */
    private static Probe probe(String url, String downloadId) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            connection.setRequestMethod("HEAD");
            connection.connect();
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                PlayTalkLog.warn(TAG, "event=download_probe downloadId=" + downloadId + " http=" + status);
                return new Probe(-1, true);
            }
            long length = contentLengthOf(connection);
            String acceptRanges = connection.getHeaderField("Accept-Ranges");
            // A missing Accept-Ranges header counts as support; a value containing "none" disables
            // ranges, as does any value that contains neither word.
            boolean range = acceptRanges == null || acceptRanges.toLowerCase(Locale.US).contains("bytes");
            if (acceptRanges != null && acceptRanges.toLowerCase(Locale.US).contains("none")) {
                range = false;
            }
            return new Probe(length, range);
        } catch (IOException ex) {
            PlayTalkLog.warn(TAG, "event=download_probe downloadId=" + downloadId + " message=" + ex.getMessage());
            return new Probe(-1, true);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every connection gets the same timeouts, follows redirects, bypasses caches and asks for an
     * uncompressed body, so Range offsets and Content-Length count the same bytes that are written
     * to disk.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    @SuppressWarnings("deprecation")
    private static long contentLengthOf(HttpURLConnection connection) {
        try {
            return connection.getContentLengthLong();
        } catch (NoSuchMethodError ex) {
            return connection.getContentLength();
        }
    }

    /**
     * Runs the callback while holding the Request's monitor, so the workers in downloadParallel
     * never invoke it at the same time.
     */
    private static void report(Request request, long done, long total) {
        Progress progress = request.progress;
        if (progress == null) {
            return;
        }
        synchronized (request) {
            progress.onProgress(done, total);
        }
    }

    /**
     * Decides first by type, then by message text. Checksum Failures retry, and RangeNotSupported
     * never does. Messages starting with "http 4" retry only for 408 or 429, and everything else
     * retries, including a null message.
     */
    private static boolean isRetryable(IOException ex) {
        if (ex instanceof Failure && REASON_CHECKSUM.equals(((Failure) ex).reason)) {
            return true;
        }
        if (ex instanceof RangeNotSupported) {
            return false;
        }
        String message = ex.getMessage() == null ? "" : ex.getMessage().toLowerCase(Locale.US);
        if (message.startsWith("http 4") && !message.contains("http 408") && !message.contains("http 429")) {
            return false;
        }
        return true;
    }

    private static void sleepBackoff(int attempt) throws IOException {
        // Attempt 1 waits 1000 ms, attempt 2 waits 2000 and attempt 3 waits 4000; the shift is
        // capped at 4, so the delay never exceeds 8000 ms.
        long delayMs = Math.min(8_000L, 500L * (1L << Math.min(attempt, 4)));
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag and reports the interruption to the retry loop as an
            // IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Download interrupted", ex);
        }
    }

    /**
     * Host name used only in the start log line; a URL that cannot be parsed logs an empty host.
     */
    private static String hostOf(String url) {
        try {
            String host = new URL(url).getHost();
            return host == null ? "" : host;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * The sidecar sits next to the destination, named after its absolute path plus ".ptdl".
     */
    private static File sidecar(File dest) {
        return new File(dest.getAbsolutePath() + ".ptdl");
    }

    private static void deleteSidecar(File dest) {
        if (dest == null) {
            return;
        }
        File file = sidecar(dest);
        if (file.exists() && !file.delete()) {
            PlayTalkLog.warn(TAG, "event=sidecar_delete_failed file=" + file.getName());
        }
    }

    /**
     * Resume state for one destination: expected size, hash, chunk size and the set of finished
     * chunk indices, stored as key=value text lines. When the size, hash or chunk size differs
     * from the current download, the state is incompatible and its done set stays empty.
     */
    private static final class Sidecar {
        final long size;
        final String sha256;
        final int chunkSize;
        final boolean compatible;
        final Set<Integer> done = new HashSet<>();

        Sidecar(long size, String sha256, int chunkSize) {
            this.size = size;
            // A null hash is stored as empty text, so it compares equal to a later load that also
            // passes null.
            this.sha256 = sha256 == null ? "" : sha256;
            this.chunkSize = chunkSize;
            this.compatible = true;
        }

        private Sidecar(long size, String sha256, int chunkSize, boolean compatible) {
            this.size = size;
            this.sha256 = sha256 == null ? "" : sha256;
            this.chunkSize = chunkSize;
            this.compatible = compatible;
        }

        /**
         * Example: with the 10 MiB plan and done {0,2}, the total is 4194304 + 2097152 = 6291456
         * bytes; indices outside the plan are ignored.
         */
        long completedBytes(long[][] plan) {
            long total = 0;
            for (int index : done) {
                if (index >= 0 && index < plan.length) {
                    long[] range = plan[index];
                    total += range[1] - range[0] + 1;
                }
            }
            return total;
        }

        /**
         * Synchronized because workers call it concurrently; each call rewrites the whole file
         * with every index finished so far.
         */
        synchronized void mark(File dest, int chunkIndex) throws IOException {
            done.add(chunkIndex);
            write(dest);
        }

        private void write(File dest) throws IOException {
            File file = sidecar(dest);
            // Written to a temp file and synced first, and the old sidecar is deleted before the
            // rename, since File.renameTo may not replace an existing target. A crash between
            // those steps leaves only the temp file, which load ignores, so every chunk is fetched
            // again.
            File temp = new File(file.getAbsolutePath() + ".tmp");
            StringBuilder builder = new StringBuilder();
            builder.append("size=").append(size).append('\n');
            builder.append("sha256=").append(sha256).append('\n');
            builder.append("chunkSize=").append(chunkSize).append('\n');
            builder.append("done=");
            boolean first = true;
            for (int index : done) {
                if (!first) {
                    builder.append(',');
                }
                builder.append(index);
                first = false;
            }
            builder.append('\n');
            byte[] bytes = builder.toString().getBytes("UTF-8");
            FileOutputStream output = new FileOutputStream(temp);
            try {
                output.write(bytes);
                output.getFD().sync();
            } finally {
                output.close();
            }
            if (file.exists() && !file.delete()) {
                throw new IOException("Could not replace sidecar");
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Could not write sidecar");
            }
        }

        /**
         * A missing file, any parse error or any mismatch yields an incompatible state. A missing
         * size or chunkSize key leaves -1, which never matches a planned download. Hashes are
         * compared ignoring case.
         */
        static Sidecar load(File dest, long size, String sha256, int chunkSize) {
            File file = sidecar(dest);
            if (!file.isFile()) {
                return new Sidecar(size, sha256, chunkSize, false);
            }
            try {
                String text = new String(readAll(file), "UTF-8");
                long savedSize = -1;
                String savedSha = "";
                int savedChunk = -1;
                Set<Integer> savedDone = new HashSet<>();
                for (String line : text.split("\n")) {
                    int equals = line.indexOf('=');
                    // Lines without '=', or with nothing before it, are skipped.
                    if (equals <= 0) {
                        continue;
                    }
                    String key = line.substring(0, equals).trim();
                    String value = line.substring(equals + 1).trim();
                    if ("size".equals(key)) {
                        savedSize = Long.parseLong(value);
                    } else if ("sha256".equals(key)) {
                        savedSha = value;
                    } else if ("chunkSize".equals(key)) {
                        savedChunk = Integer.parseInt(value);
                    } else if ("done".equals(key) && !value.isEmpty()) {
                        for (String piece : value.split(",")) {
                            if (!piece.isEmpty()) {
                                savedDone.add(Integer.parseInt(piece.trim()));
                            }
                        }
                    }
                }
                String expectedSha = sha256 == null ? "" : sha256;
                boolean compatible = savedSize == size
                        && savedChunk == chunkSize
                        && savedSha.equalsIgnoreCase(expectedSha);
                Sidecar state = new Sidecar(size, sha256, chunkSize, compatible);
                if (compatible) {
                    state.done.addAll(savedDone);
                }
                return state;
            } catch (Exception ignored) {
                return new Sidecar(size, sha256, chunkSize, false);
            }
        }

        /**
         * Reads the whole sidecar into memory.
         */
        private static byte[] readAll(File file) throws IOException {
            InputStream input = new FileInputStream(file);
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = input.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    if (read > 0) {
                        output.write(buffer, 0, read);
                    }
                }
                return output.toByteArray();
            } finally {
                input.close();
            }
        }
    }
}
