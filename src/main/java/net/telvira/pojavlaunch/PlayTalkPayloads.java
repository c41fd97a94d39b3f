/*
 * Resolves payload paths under a "playtalk_payload" folder in the app's no-backup storage, where a
 * downloaded overlay takes precedence over files bundled in the APK assets. Each entry point first
 * passes the path through safeRelative, so one relative name addresses both places.
 */
package net.telvira.pojavlaunch;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads payload files from the local overlay directory, falling back to APK assets. */
public final class PlayTalkPayloads {
    private static final String ROOT = "playtalk_payload";

    private PlayTalkPayloads() {}

    public static File root(Context context) {
        return new File(context.getNoBackupFilesDir(), ROOT);
    }

    public static File file(Context context, String relativePath) throws IOException {
        String safe = safeRelative(relativePath);
        return new File(root(context), safe);
    }

    public static InputStream open(Context context, String assetPath) throws IOException {
        String safe = safeRelative(assetPath);
        File overlay = new File(root(context), safe);
        // A zero-length overlay file is treated as absent and the asset is opened instead; the
        // asset lookup uses the path as given, not the normalized one.
        if (overlay.isFile() && overlay.length() > 0) {
            return new FileInputStream(overlay);
        }
        return context.getAssets().open(assetPath);
    }

    public static String[] list(Context context, String assetPath) throws IOException {
        String safe = safeRelative(assetPath);
        File overlay = new File(root(context), safe);
        // An empty or unreadable overlay directory falls back to the asset listing, and a null
        // asset listing becomes an empty array.
        if (overlay.isDirectory()) {
            String[] names = overlay.list();
            if (names != null && names.length > 0) return names;
        }
        AssetManager assets = context.getAssets();
        String[] fromAssets = assets.list(assetPath);
        return fromAssets != null ? fromAssets : new String[0];
    }

    static String safeRelative(String path) throws IOException {
        if (path == null || path.isEmpty()) throw new IOException("Empty payload path");
        // Backslashes are turned into slashes before checking, and a leading slash or any ".." is
        // rejected.
        String normalized = path.replace('\\', '/');
        if (normalized.startsWith("/") || normalized.contains("..")) {
            throw new IOException("Unsafe payload path");
        }
        return normalized;
    }
}
