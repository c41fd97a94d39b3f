package net.telvira.pojavlaunch;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Default Simple Voice Chat settings: always-on talking and native DSP off.
 */
public final class PlayTalkVoiceChatDefaults {
    private static final String TAG = "PlayTalkVoiceChat";
    private static final String MARKER_FILE = "playtalk_voicechat_defaults";
    /**
     * Raising this value makes existing installs apply the patches once more.
     */
    private static final String DEFAULTS_VERSION = "2";

    private PlayTalkVoiceChatDefaults() {
    }

    /** Keys forced into the voice chat client config (values are literal {@code .properties} strings). */
    static Map<String, String> patches() {
        // Insertion order sets the order in which missing keys are appended.
        Map<String, String> out = new LinkedHashMap<>();
        out.put("microphone_activation_type", "VOICE");
        out.put("muted", "false");
        out.put("disabled", "false");
        out.put("onboarding_finished", "true");
        out.put("use_natives", "false");
        out.put("denoiser", "false");
        out.put("automatic_gain_control", "false");
        return out;
    }

    public static void ensureDefaults(File gameDirectory) {
        if (gameDirectory == null) {
            return;
        }
        File marker = new File(gameDirectory, MARKER_FILE);
        try {
            // A matching marker skips patching, so user edits made after seeding survive.
            if (marker.isFile() && DEFAULTS_VERSION.equals(Tools.read(marker.getAbsolutePath()).trim())) {
                return;
            }
            File configDir = new File(gameDirectory, "config/voicechat");
            //noinspection ResultOfMethodCallIgnored
            configDir.mkdirs();
            File clientProps = new File(configDir, "voicechat-client.properties");
            String existing = clientProps.isFile() ? Tools.read(clientProps.getAbsolutePath()) : "";
            Tools.write(clientProps.getAbsolutePath(), patchProperties(existing, patches()));
            // The marker is written only after the config write succeeds, so a failure there is
            // retried on the next call.
            Tools.write(marker.getAbsolutePath(), DEFAULTS_VERSION);
        } catch (IOException e) {
            Log.w(TAG, "Could not seed voice chat defaults", e);
        }
    }

    /**
     * Replaces values of keys already present in {@code existing} (updating them in place) and
     * appends any patch keys that are missing. Never drops unrelated settings.
     */
    static String patchProperties(String existing, Map<String, String> patches) {
        Map<String, String> pending = new LinkedHashMap<>(patches);
        StringBuilder out = new StringBuilder();
        // Splitting with -1 keeps trailing empty lines, but blank lines are dropped below. Output
        // always uses '\n' line endings.
        for (String raw : existing.split("\\r?\\n", -1)) {
            int separator = raw.indexOf('=');
            // The key is the text before the first '=' and must match exactly. Lines starting with
            // '#' or '=' are never replaced.
            if (separator > 0 && !raw.startsWith("#") && pending.containsKey(raw.substring(0, separator))) {
                String key = raw.substring(0, separator);
                // The key is removed from pending, so only its first occurrence is rewritten.
                // Later duplicates are copied unchanged.
                out.append(key).append('=').append(pending.remove(key)).append('\n');
            } else if (!raw.isEmpty()) {
                out.append(raw).append('\n');
            }
        }
        for (Map.Entry<String, String> missing : pending.entrySet()) {
            out.append(missing.getKey()).append('=').append(missing.getValue()).append('\n');
        }
        return out.toString();
    }
}
