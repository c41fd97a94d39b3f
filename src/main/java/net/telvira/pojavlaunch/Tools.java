/*
 * Holds the launcher's folder paths, derived from the app's storage by initContextConstants, plus
 * UTF-8 file helpers, a shared Gson and a main-thread Handler. The path fields stay null until
 * initContextConstants runs, which PojavApplication does at process start, so code that builds
 * files from them must run after that.
 */
package net.telvira.pojavlaunch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import net.telvira.pojavlaunch.utils.FileUtils;

import org.apache.commons.io.IOUtils;

/** Launcher folders, file helpers and the UI thread handler. */
public final class Tools {
    /**
     * Pretty printing only shapes toJson output; parsing is unaffected.
     */
    public static final Gson GLOBAL_GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * runOnUiThread posts through this handler, so a call made on the UI thread still runs later,
     * after the current message, not inline.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /** App-private data folder. */
    public static String DIR_DATA;
    /** Folder that holds the game folder and the launcher's log and crash files. */
    public static String DIR_GAME_HOME;
    /** The .minecraft game folder. */
    public static String DIR_GAME_NEW;
    public static String DIR_HOME_VERSION;
    public static String DIR_HOME_LIBRARY;
    public static String ASSETS_PATH;

    private Tools() {}

    /** Sets every folder from the application's storage. */
    public static void initContextConstants(Context context) {
        DIR_DATA = context.getFilesDir().getParent();
        File external = context.getExternalFilesDir(null);
        // When getExternalFilesDir gives null, for example when shared storage is unavailable, the
        // game home falls back to the parent of the internal files folder.
        DIR_GAME_HOME = (external != null ? external : context.getFilesDir()).getParent();
        DIR_GAME_NEW = DIR_GAME_HOME + "/.minecraft";
        DIR_HOME_VERSION = DIR_GAME_NEW + "/versions";
        DIR_HOME_LIBRARY = DIR_GAME_NEW + "/libraries";
        ASSETS_PATH = DIR_GAME_NEW + "/assets";
    }

    public static void runOnUiThread(Runnable runnable) {
        MAIN_HANDLER.post(runnable);
    }

    public static boolean isValidString(String string) {
        // Only null and the empty string fail; a string of spaces passes.
        return string != null && !string.isEmpty();
    }

    public static String read(InputStream is) throws IOException {
        // Reads the whole stream but leaves closing it to the caller.
        return IOUtils.toString(is, StandardCharsets.UTF_8);
    }

    public static String read(String path) throws IOException {
        try (InputStream is = new FileInputStream(path)) {
            return read(is);
        }
    }

    public static void write(String path, String content) throws IOException {
        File file = new File(path);
        // Missing parent folders are created, and an existing file is overwritten from the start.
        FileUtils.ensureParentDirectory(file);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Copies an APK asset into outDir/outName; an existing file is kept unless overwrite. */
    public static void copyAssetFile(Context context, String assetPath, String outDir, String outName,
                                     boolean overwrite) throws IOException {
        File out = new File(outDir, outName);
        if (out.exists() && !overwrite) return;
        FileUtils.ensureParentDirectory(out);
        try (InputStream in = context.getAssets().open(assetPath);
             OutputStream os = new FileOutputStream(out)) {
            IOUtils.copy(in, os);
        }
    }

    public static String printToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** Ends the launcher process. */
    public static void fullyExit() {
        // Kills this process at once, so no finally blocks or lifecycle callbacks run after it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
