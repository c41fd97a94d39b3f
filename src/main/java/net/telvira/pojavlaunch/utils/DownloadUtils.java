/*
 * Fetches HTTP resources either as a string or into a file, and routes every request through
 * open(), which rewrites the URL with PlayTalkDownloadHosts.rewrite, sets both timeouts and reads
 * the status before any body is touched. Non-2xx statuses become exceptions there, so
 * downloadString and downloadFile only ever read from a successful response. downloadFile streams
 * into a sibling ".part" file and swaps it in afterwards, so the target path itself never holds a
 * half-written body.
 */
package net.telvira.pojavlaunch.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.telvira.pojavlaunch.PlayTalkDownloadHosts;
import net.telvira.pojavlaunch.Tools;

import org.apache.commons.io.IOUtils;

/** Plain HTTP downloads; every URL goes through PlayTalkDownloadHosts.rewrite. */
public final class DownloadUtils {
    /**
     * Applies separately to connecting and to each blocking read, so a slow but steady transfer
     * can run longer than 30 seconds in total.
     */
    private static final int TIMEOUT_MS = 30_000;

    private DownloadUtils() {}

    public static String downloadString(String url) throws IOException {
        HttpURLConnection connection = open(url);
        // Disconnecting in finally releases the connection even when reading the body throws.
        try (InputStream in = connection.getInputStream()) {
            return Tools.read(in);
        } finally {
            connection.disconnect();
        }
    }

    /** Writes the body to a temporary file first, so a failed download leaves no partial file. */
    public static void downloadFile(String url, File out) throws IOException {
        FileUtils.ensureParentDirectory(out);
        // For out "libraries/a.jar" the body goes to "libraries/a.jar.part"; a leftover .part from
        // an earlier attempt is truncated by FileOutputStream rather than appended to.
        File part = new File(out.getPath() + ".part");
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream(); OutputStream os = new FileOutputStream(part)) {
            IOUtils.copy(in, os);
        } finally {
            connection.disconnect();
        }
        // The old target is deleted first because File.renameTo may refuse to replace an existing
        // file; if either step fails the IOException is thrown with the complete body still in the
        // .part file.
        if ((out.exists() && !out.delete()) || !part.renameTo(out)) {
            throw new IOException("Could not move download to " + out);
        }
    }

    /** A 404 reaches the caller as FileNotFoundException, other failing statuses as IOException. */
    private static HttpURLConnection open(String url) throws IOException {
        // Error messages below report the URL as the caller gave it, not the rewritten one.
        HttpURLConnection connection =
                (HttpURLConnection) new URL(PlayTalkDownloadHosts.rewrite(url)).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // getResponseCode sends the request and waits for the status line, so failures surface
        // here before any stream is opened.
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_NOT_FOUND) {
            connection.disconnect();
            throw new FileNotFoundException(url);
        }
        // Any 2xx passes, including 206; a redirect that HttpURLConnection does not follow itself,
        // such as a change of protocol, arrives as 3xx and is refused here.
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }
}
