package net.telvira.pojavlaunch;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

/**
 * Captures {@code playtalk://auth?code=...} callbacks and auth codes passed
 * as an intent extra.
 */
public final class PlayTalkDeepLink {
    public static final String SCHEME = "playtalk";
    public static final String HOST_AUTH = "auth";
    public static final String EXTRA_AUTH_CODE = "playtalk_auth_code";

    /**
     * The field is volatile, so a code stored on one thread is visible when another thread reads
     * it.
     */
    private static volatile String pendingAuthCode;

    private PlayTalkDeepLink() {}

    public static void setPendingAuthCode(@Nullable String code) {
        // Unlike captureFromIntent, a blank or null code here clears any pending code.
        pendingAuthCode = normalize(code);
    }

    @Nullable
    public static String takePendingAuthCode() {
        String code = pendingAuthCode;
        pendingAuthCode = null;
        return code;
    }

    public static void captureFromIntent(@Nullable Intent intent) {
        String code = extractAuthCode(intent);
        // A missing or blank code leaves the existing pending code unchanged.
        if (!TextUtils.isEmpty(code)) {
            pendingAuthCode = code;
        }
    }

    @Nullable
    public static String extractAuthCode(@Nullable Intent intent) {
        if (intent == null) return null;

        String fromExtra = intent.getStringExtra(EXTRA_AUTH_CODE);
        // The extra takes precedence over any URI data.
        if (!TextUtils.isEmpty(fromExtra)) {
            return normalize(fromExtra);
        }

        Uri data = intent.getData();
        if (data == null) return null;
        if (!SCHEME.equalsIgnoreCase(data.getScheme())) return null;

        String host = data.getHost();
        String path = data.getPath();
        // The host "auth" is accepted, and so is the path "/auth" or "auth". For example,
        // playtalk:/auth?code=x passes through the path check.
        boolean authHost = HOST_AUTH.equalsIgnoreCase(host)
                || "/auth".equals(path)
                || HOST_AUTH.equals(path);
        if (!authHost) return null;

        return normalize(data.getQueryParameter("code"));
    }

    @Nullable
    private static String normalize(@Nullable String code) {
        if (code == null) return null;
        String trimmed = code.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
