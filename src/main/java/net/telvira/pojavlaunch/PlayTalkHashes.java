/*
 * SHA-256 helpers: one hashes a file in 64 KiB chunks, one hashes a byte range, one compares two
 * hex digests ignoring case, and one renders bytes as lowercase hex.
 */
package net.telvira.pojavlaunch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

public final class PlayTalkHashes {
    private PlayTalkHashes() {
    }

    public static String sha256(File file) throws IOException {
        MessageDigest digest = newDigest();
        byte[] buffer = new byte[1024 * 64];

        try (InputStream inputStream = new FileInputStream(file)) {
            int read;
            // read returns -1 only at end of stream. A zero-byte read is skipped and the loop
            // continues.
            while ((read = inputStream.read(buffer)) >= 0) {
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
        }

        // The 32-byte digest becomes 64 lowercase hex characters.
        return hex(digest.digest());
    }

    /**
     * offset and length go straight to MessageDigest.update, which throws if they fall outside the
     * buffer.
     */
    public static String sha256(byte[] buffer, int offset, int length) {
        MessageDigest digest = newDigest();
        digest.update(buffer, offset, length);
        return hex(digest.digest());
    }

    public static boolean matches(String actualSha256, String expectedSha256) {
        // A null on either side gives false. Ignoring case lets an uppercase expected value match
        // the lowercase output of hex.
        return actualSha256 != null
                && expectedSha256 != null
                && actualSha256.equalsIgnoreCase(expectedSha256);
    }

    /**
     * Every Java platform must provide SHA-256, so the checked exception is rethrown unchecked.
     */
    public static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // "& 0xff" turns a signed byte into 0..255, so -1 prints as "ff". %02x pads single
            // digits, so 10 prints as "0a".
            out.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return out.toString();
    }
}
