/*
 * Reads the bundled "playtalk/families.json" asset into a JSONObject and derives a default server
 * id from it. defaultServerId walks families, then builds, and takes the first build marked
 * "default". It returns that build's id, a "-", and the type of its first loader, so id "x" with
 * loader "forge" gives "x-forge". When no default can be found it returns "playtalk-fabric".
 */
package net.telvira.pojavlaunch;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parses bundled Minecraft loader families manifest. */
public final class PlayTalkFamilies {
    private PlayTalkFamilies() {}

    public static JSONObject load(Context context) {
        try (InputStream stream = context.getAssets().open("playtalk/families.json");
             BufferedReader reader = new BufferedReader(new InputStreamReader(
                     stream, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips the line breaks and they are not added back, so the lines are
                // joined with no separator.
                sb.append(line);
            }
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            // Any read or parse failure yields an empty object. defaultServerId then throws
            // internally on "families" and returns the fallback.
            return new JSONObject();
        }
    }

    public static String defaultServerId(JSONObject manifest) {
        try {
            JSONArray families = manifest.getJSONArray("families");
            for (int i = 0; i < families.length(); i++) {
                JSONObject family = families.getJSONObject(i);
                JSONArray builds = family.getJSONArray("builds");
                for (int j = 0; j < builds.length(); j++) {
                    JSONObject build = builds.getJSONObject(j);
                    // The first build with default true wins, in family order and then build
                    // order.
                    if (build.optBoolean("default", false)) {
                        String loader = build.getJSONArray("loaders")
                                .getJSONObject(0)
                                .getString("type");
                        return build.getString("id") + "-" + loader;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "playtalk-fabric";
    }
}
