/*
 * Gathers the launcher's crash and log text for error reports. The files are read in a fixed
 * order, cut to the last maxBytes bytes of UTF-8 and passed through LogRedactor. The crash file
 * under the game home comes first, then the log file. The crash file under the data directory is
 * used only when both are absent or empty. tailUtf8 does the byte-bounded cut, and gzipUtf8
 * compresses the result for upload payloads.
 */
package net.telvira.pojavlaunch.errorreport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import net.telvira.pojavlaunch.Tools;

final class ErrorReportLogCollector {

    private ErrorReportLogCollector() {
    }

    static String collectRedactedLogText(int maxBytes) {
        StringBuilder out = new StringBuilder();
        appendFile(out, new File(Tools.DIR_GAME_HOME, "latestcrash.txt"));
        appendFile(out, new File(Tools.DIR_GAME_HOME, "latestlog.txt"));
        // The fallback is read only when neither game-home file added anything.
        if (out.length() == 0) {
            appendFile(out, new File(Tools.DIR_DATA, "latestcrash.txt"));
        }
        // The cut happens before redaction, so the returned text can be shorter or longer than
        // maxBytes once LogRedactor has changed it.
        String tail = tailUtf8(out.toString(), maxBytes);
        return LogRedactor.redact(tail);
    }

    /**
     * Missing, empty or unreadable files are skipped without error. Each file that is read is
     * followed by a newline.
     */
    private static void appendFile(StringBuilder out, File file) {
        if (file == null || !file.isFile() || file.length() == 0) {
            return;
        }
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            char[] buffer = new char[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.append(buffer, 0, read);
            }
            out.append('\n');
        } catch (IOException ignored) {
        }
    }

    /**
     * Keeps the end of the text, not its start. Example: "aé€" is 6 bytes; with maxBytes 4, start
     * is 2. That byte is a continuation byte of "é", so start moves to 3 and the result is "€", 3
     * bytes. A null input yields "".
     */
    static String tailUtf8(String text, int maxBytes) {
        if (text == null) {
            return "";
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= maxBytes) {
            return text;
        }
        int start = bytes.length - maxBytes;
        // Skip UTF-8 continuation bytes so the tail starts on a character boundary
        while (start < bytes.length && (bytes[start] & 0xC0) == 0x80) {
            start++;
        }
        return new String(bytes, start, bytes.length - start, StandardCharsets.UTF_8);
    }

    /**
     * The GZIP trailer is written when try-with-resources closes the stream. The buffer is
     * therefore read only after the block ends, so the bytes form a complete gzip stream.
     */
    static byte[] gzipUtf8(String text) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(buffer)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return buffer.toByteArray();
    }
}
