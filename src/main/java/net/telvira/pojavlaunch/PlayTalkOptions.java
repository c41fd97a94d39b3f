/*
 * Brings a game directory's options.txt to a fixed set of values. ensureStudentDefaults builds one
 * map of values that are always overwritten and one of values written only when the key is absent.
 * patchOptionsFile rewrites the file with both, then sanitizeOptionsFile runs the value
 * normalization over every line again. Lines are "key:value", split at the first colon; empty
 * lines are dropped, and lines with no colon or a leading colon are copied verbatim. I/O failures
 * are only logged.
 */
package net.telvira.pojavlaunch;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Applies default settings to Minecraft options.txt. */
public final class PlayTalkOptions {
    private static final String TAG = "PlayTalkOptions";

    private PlayTalkOptions() {}

    public static void ensureStudentDefaults(File gameDir) {
        if (gameDir == null) return;
        // The result of mkdirs is not checked; if the directory cannot be made, the write fails
        // and is logged below.
        gameDir.mkdirs();
        File options = new File(gameDir, "options.txt");
        Map<String, String> required = new LinkedHashMap<>();
        required.put("narrator", "0");
        required.put("onboardAccessibility", "false");
        required.put("fullscreen", "false");
        required.put("textBackgroundOpacity", "0.5");
        Map<String, String> defaultsIfMissing = new LinkedHashMap<>();
        defaultsIfMissing.put("autoJump", "true");
        try {
            patchOptionsFile(options, required, defaultsIfMissing);
            sanitizeOptionsFile(options);
        } catch (IOException e) {
            Log.w(TAG, "Could not patch options.txt", e);
        }
    }

    /** Normalize every line from options.txt so Minecraft parsers never see Java float suffixes. */
    static void sanitizeOptionsFile(File options) throws IOException {
        // A missing file is left alone, and the file is rewritten only when some value changed;
        // blank lines only disappear when a rewrite happens.
        if (!options.isFile()) return;
        String content = Tools.read(options.getAbsolutePath());
        String[] lines = content.split("\\r?\\n");
        StringBuilder out = new StringBuilder();
        boolean changed = false;
        for (String line : lines) {
            if (line.isEmpty()) continue;
            int colon = line.indexOf(':');
            if (colon <= 0) {
                out.append(line).append('\n');
                continue;
            }
            String key = line.substring(0, colon);
            String value = line.substring(colon + 1);
            String fixed = normalizeOptionValue(key, value);
            if (!fixed.equals(value)) changed = true;
            out.append(key).append(':').append(fixed).append('\n');
        }
        if (changed) {
            Tools.write(options.getAbsolutePath(), out.toString());
        }
    }

    static String normalizeOptionValue(String key, String value) {
        if (value == null) return "";
        // Values are trimmed but keys are not. A suffix is stripped only if what remains is a
        // plain number, so "1.0d" becomes "1.0" and "0.5f" becomes "0.5", while "off" stays "off"
        // because "of" is not numeric.
        String v = value.trim();
        // Strip Java float/double literal suffixes (e.g. 1.0d, 0.5f)
        if (v.endsWith("d") || v.endsWith("D") || v.endsWith("f") || v.endsWith("F")) {
            String candidate = v.substring(0, v.length() - 1);
            if (candidate.matches("-?\\d+(\\.\\d+)?")) {
                v = candidate;
            }
        }
        // For these two keys, on/off and true/false in any case map to "true" or "false"; other
        // values, and these words under other keys, pass through.
        if ("fullscreen".equals(key) || "onboardAccessibility".equals(key)) {
            if ("off".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v)) return "false";
            if ("on".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v)) return "true";
        }
        return v;
    }

    private static void patchOptionsFile(
            File options,
            Map<String, String> required,
            Map<String, String> defaultsIfMissing)
            throws IOException {
        // A missing file counts as empty, so every required and default key is appended in map
        // order and the file is created.
        String content = options.isFile() ? Tools.read(options.getAbsolutePath()) : "";
        String[] lines = content.isEmpty() ? new String[0] : content.split("\\r?\\n");

        Map<String, String> pending = new LinkedHashMap<>(required);
        Map<String, String> missing = new LinkedHashMap<>(defaultsIfMissing);

        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            if (line.isEmpty()) continue;
            int colon = line.indexOf(':');
            if (colon <= 0) {
                out.append(line).append('\n');
                continue;
            }
            String key = line.substring(0, colon);
            // Any appearance of a key, whatever its value, counts as present, so defaultsIfMissing
            // never overrides a user's choice.
            missing.remove(key);
            // Removing the key from pending means only its first occurrence gets the required
            // value; a later duplicate line keeps its own value, and the loop below appends just
            // the required keys never seen.
            if (pending.containsKey(key)) {
                String value = normalizeOptionValue(key, pending.remove(key));
                out.append(key).append(':').append(value).append('\n');
            } else {
                String sanitized = normalizeOptionValue(key, line.substring(colon + 1));
                out.append(key).append(':').append(sanitized).append('\n');
            }
        }

        // Keys not found in the file are appended at the end, required ones before defaults; a
        // file with only "autoJump:false" gains narrator, onboardAccessibility, fullscreen and
        // textBackgroundOpacity after it and keeps autoJump false.
        for (Map.Entry<String, String> e : pending.entrySet()) {
            String value = normalizeOptionValue(e.getKey(), e.getValue());
            out.append(e.getKey()).append(':').append(value).append('\n');
        }
        for (Map.Entry<String, String> e : missing.entrySet()) {
            String value = normalizeOptionValue(e.getKey(), e.getValue());
            out.append(e.getKey()).append(':').append(value).append('\n');
        }
        // The file is written back even when nothing changed.
        Tools.write(options.getAbsolutePath(), out.toString());
    }
}
