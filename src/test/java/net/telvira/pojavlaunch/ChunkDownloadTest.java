/*
 * Exercises PlayTalkChunkDownloader against an in-process HttpServer on a free localhost port that
 * serves a fixed pseudo-random body and answers "bytes=start-end" ranges with 206. Every Range
 * header received is recorded, so tests can assert exactly which requests the downloader made. The
 * ignoreRanges and failingRange switches turn the server into one that always sends the whole
 * body, or one that answers a single chunk with 404. Each test gets a new server and a new
 * destination inside a subfolder that does not yet exist.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Ranged, verified and resumable downloads against a local server. */
public class ChunkDownloadTest {
    /**
     * 256 KiB chunks; the body is 4 chunks plus 1000 bytes, 1049576 bytes in all, so a full
     * download plans 5 ranges, the last being bytes 1048576-1049575.
     */
    private static final int CHUNK = 256 * 1024;
    private final byte[] body = new byte[4 * CHUNK + 1000];
    /**
     * The server handler runs on pool threads while the downloader uses several threads, so the
     * list must accept concurrent adds.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Written by the test thread and read by handler threads, hence volatile.
     */
    private volatile boolean ignoreRanges;
    private volatile String failingRange;
    private HttpServer server;
    private File dest;

    @Before
    public void serve() throws Exception {
        // A fixed seed gives the same body on every run, so failures reproduce.
        new Random(7).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/file", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // String.valueOf records a request without a Range header as "null", so such requests
            // still count in ranges.
            ranges.add(String.valueOf(range));
            Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
            int start = 0;
            int end = body.length - 1;
            int code = 200;
            // Checked before range parsing, so only the exact header string fails; the -1 length
            // sends a 404 with no body.
            if (range != null && range.equals(failingRange)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // An open-ended range such as "bytes=100-" leaves end at the last byte; when ranges
            // are ignored or the header does not match, the reply is 200 with the whole body.
            if (!ignoreRanges && m != null && m.matches()) {
                start = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) end = Integer.parseInt(m.group(2));
                code = 206;
            }
            // The declared length is end - start + 1 because range ends are inclusive:
            // bytes=1048576-1049575 sends 1000 bytes.
            exchange.sendResponseHeaders(code, end - start + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, start, end - start + 1);
            }
        });
        server.start();
        // The missing "sub" folder makes the downloader create parent folders itself.
        dest = new File(Files.createTempDirectory("dl").toFile(), "sub/file.bin");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private PlayTalkChunkDownloader.Request request(String sha) {
        PlayTalkChunkDownloader.Request request = new PlayTalkChunkDownloader.Request();
        request.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
        request.dest = dest;
        request.expectedSize = body.length;
        request.expectedSha256 = sha;
        request.chunkSize = CHUNK;
        // Three threads for five chunks, so some workers must take more than one range.
        request.threads = 3;
        return request;
    }

    private String sha() {
        return PlayTalkHashes.sha256(body, 0, body.length);
    }

    @Test
    public void largeFileIsFetchedInRangesAndVerified() throws Exception {
        // A one-element array lets the progress lambda write a value the test can read afterwards.
        long[] last = new long[1];
        PlayTalkChunkDownloader.Request request = request(sha());
        request.progress = (done, total) -> last[0] = done;
        PlayTalkChunkDownloader.download(request);
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
        // One request per chunk, and the last progress report equals the full length.
        assertEquals(5, ranges.size());
        assertTrue(ranges.contains("bytes=1048576-1049575"));
        assertEquals(body.length, last[0]);

        ranges.clear();
        // Same destination and hash as before: a file that already verifies must cause no requests
        // at all.
        PlayTalkChunkDownloader.download(request);
        assertTrue("a verified file is not fetched again", ranges.isEmpty());
    }

    @Test
    public void serverThatIgnoresRangesGivesTheWholeBodyOnce() throws Exception {
        // Every request now gets a 200 with the full body, so the downloader is expected to keep
        // that single response and send no further ranges.
        ignoreRanges = true;
        PlayTalkChunkDownloader.download(request(sha()));
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
        assertEquals(1, ranges.size());
    }

    @Test
    public void hashMismatchFailsAsChecksumAndDiscardsTheFile() throws Exception {
        try {
            // A well-formed hash that differs from the body's must end in a Failure whose reason
            // is REASON_CHECKSUM, with the destination removed.
            PlayTalkChunkDownloader.download(request("00".repeat(32)));
            fail("a wrong hash must fail");
        } catch (PlayTalkChunkDownloader.Failure failure) {
            assertEquals(PlayTalkChunkDownloader.REASON_CHECKSUM, failure.reason);
        }
        assertFalse(dest.exists());
    }

    @Test
    public void failedDownloadResumesWithTheMissingChunksOnly() throws Exception {
        // Chunk 2 runs from 2 × 262144 = 524288 to 3 × 262144 − 1 = 786431.
        failingRange = "bytes=524288-786431";
        try {
            PlayTalkChunkDownloader.download(request(sha()));
            fail("the failing chunk must fail the download");
        } catch (java.io.IOException expected) {
            // chunk 2 answered 404
        }
        // On the retry chunks 0 and 1 must not be requested again, so finished chunks survive a
        // failed run; chunks 3 and 4 are not checked because the three threads may or may not have
        // finished them before the failure.
        failingRange = null;
        ranges.clear();
        PlayTalkChunkDownloader.download(request(sha()));
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
        assertFalse(ranges.toString(), ranges.contains("bytes=0-262143"));
        assertFalse(ranges.toString(), ranges.contains("bytes=262144-524287"));
        assertTrue(ranges.contains("bytes=524288-786431"));
    }
}
