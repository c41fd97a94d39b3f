/*
 * Creates the missing parent folders of a file before it is written.
 */
package net.telvira.pojavlaunch.utils;

import java.io.File;
import java.io.IOException;

public final class FileUtils {
    private FileUtils() {}

    /** Creates the folder that will hold the file. */
    public static void ensureParentDirectory(File file) throws IOException {
        File parent = file.getParentFile();
        // A parent path that exists as a plain file also fails, since mkdirs cannot create it.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Could not create " + parent);
        }
    }
}
