/*
 * Sends one launcher error report to the configured logs endpoint and turns the outcome into a
 * localized status string for the dialog. uploadForUi posts a sending message on the UI thread,
 * runs uploadOnce on the shared executor and posts the final message back. uploadOnce skips an
 * automatic report repeated within an hour. It builds the payload with a persisted client report
 * id and an optional launcher JWT, sends it through postJson and retries once after HTTP 429. The
 * last fingerprint, its upload time and the pending report id live in
 * LauncherPreferences.DEFAULT_PREF and are shared by every call.
 */
package net.telvira.pojavlaunch.errorreport;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Consumer;

import net.telvira.pojavlaunch.PlayTalkAuth;
import net.telvira.pojavlaunch.PlayTalkClientToken;
import net.telvira.pojavlaunch.PlayTalkJoinSession;
import net.telvira.pojavlaunch.PlayTalkLauncherAuth;
import net.telvira.pojavlaunch.PojavApplication;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

final class ErrorReportUploader {
    private static final String TAG = "PlayTalkErrorUpload";
    /**
     * Preference keys for the auto-upload switch, the fingerprint and epoch-millisecond time of
     * the last successful upload, and the report id that is reused until an upload succeeds.
     */
    private static final String PREF_AUTO_UPLOAD = "playtalk_auto_error_reports";
    private static final String PREF_LAST_FINGERPRINT = "playtalk_error_last_fingerprint";
    private static final String PREF_LAST_UPLOAD_MS = "playtalk_error_last_upload_ms";
    private static final String PREF_CLIENT_REPORT_ID = "playtalk_error_client_report_id";
    /**
     * One hour, 60 × 60 × 1000 = 3,600,000 ms, during which an identical automatic report is not
     * sent again.
     */
    private static final long DEDUP_WINDOW_MS = 60L * 60L * 1000L;

    /**
     * Coarse result of a status string, recovered by classifyUserMessage so the dialog can decide
     * which blocks to show.
     */
    enum UploadUiOutcome {
        SENDING,
        SUCCESS,
        FAILURE
    }

    private ErrorReportUploader() {}

    /**
     * Fire-and-forget automatic upload with no callback; manual is false, so the duplicate window
     * applies.
     */
    static void scheduleUpload(Context context, @NonNull String type, @NonNull String detailMessage) {
        uploadForUi(context, type, detailMessage, false, null);
    }

    /**
     * Maps a status string back by exact comparison with the localized sending and sent strings;
     * any other text, null or empty included, counts as FAILURE. A duplicate skipped inside the
     * window returns the sent string, so it reads as SUCCESS.
     */
    static UploadUiOutcome classifyUserMessage(@NonNull Context context, @Nullable String message) {
        if (message == null || message.isEmpty()) return UploadUiOutcome.FAILURE;
        String sending = context.getString(R.string.playtalk_error_report_sending);
        String success = context.getString(R.string.playtalk_error_report_sent);
        if (message.equals(sending)) return UploadUiOutcome.SENDING;
        if (message.equals(success)) return UploadUiOutcome.SUCCESS;
        return UploadUiOutcome.FAILURE;
    }

    static void uploadForUi(Context context,
                            @NonNull String type,
                            @NonNull String detailMessage,
                            boolean manual,
                            @Nullable Consumer<String> consumer) {
        // Only the application context is handed to the upload task below.
        Context appContext = context.getApplicationContext();
        // The sending status is posted before any network work starts, so a callback sees SENDING
        // first and then one final message.
        if (consumer != null) {
            Tools.runOnUiThread(() -> consumer.accept(
                    appContext.getString(R.string.playtalk_error_report_sending)));
        }
        PojavApplication.sExecutorService.execute(() -> {
            String userMessage;
            try {
                // retried starts false here; only uploadOnce itself passes true, for its single
                // rate-limit retry.
                userMessage = uploadOnce(appContext, type, detailMessage, false, manual);
            } catch (Throwable e) {
                Log.w(TAG, "Error report upload failed", e);
                // Any throwable, including an InterruptedException from the retry sleep or an
                // IOException from the connection, becomes a message; code -1 always selects the
                // network-failure text.
                userMessage = userMessageForFailure(appContext, -1, e);
            }
            if (consumer != null) {
                String statusMessage = userMessage;
                // Callback errors are caught and logged so a failing UI update cannot throw on the
                // UI thread.
                Tools.runOnUiThread(() -> {
                    try {
                        consumer.accept(statusMessage);
                    } catch (Throwable e) {
                        Log.w(TAG, "Upload status callback failed", e);
                    }
                });
            }
        });
    }

    /**
     * Defaults to enabled both when the preferences are not loaded and when the key was never
     * written.
     */
    static boolean isAutoUploadEnabled() {
        SharedPreferences prefs = LauncherPreferences.DEFAULT_PREF;
        if (prefs == null) return true;
        return prefs.getBoolean(PREF_AUTO_UPLOAD, true);
    }

    static void setAutoUploadEnabled(boolean enabled) {
        SharedPreferences prefs = LauncherPreferences.DEFAULT_PREF;
        // With no preferences loaded the change is dropped, so isAutoUploadEnabled keeps returning
        // true.
        if (prefs == null) return;
        prefs.edit().putBoolean(PREF_AUTO_UPLOAD, enabled).apply();
    }

    /**
     * Makes one attempt and at most one recursive retry, returning a user-facing status string for
     * HTTP errors instead of throwing; I/O and interrupt errors propagate to uploadForUi.
     */
    private static String uploadOnce(Context context,
                                     @NonNull String type,
                                     @NonNull String detailMessage,
                                     boolean retried,
                                     boolean manual)
            throws InterruptedException, IOException {
        SharedPreferences prefs = LauncherPreferences.DEFAULT_PREF;
        String fingerprint = fingerprint(type, detailMessage);
        long now = System.currentTimeMillis();

        // Deduplication applies only to the first attempt of an automatic upload; manual retries
        // and the 429 retry skip this check.
        if (prefs != null && !retried && !manual) {
            String lastFingerprint = prefs.getString(PREF_LAST_FINGERPRINT, "");
            long lastUpload = prefs.getLong(PREF_LAST_UPLOAD_MS, 0L);
            // Example: a success stored lastUpload = T and the same type and detail arrive at T +
            // 1,800,000 ms; 1,800,000 < 3,600,000, so the sent string is returned without a
            // request.
            if (fingerprint.equals(lastFingerprint) && now - lastUpload < DEDUP_WINDOW_MS) {
                return context.getString(R.string.playtalk_error_report_sent);
            }
        }

        // The id survives failed attempts, so a retry or later attempt for an unsent report reuses
        // it; only the success branch below removes it.
        String clientReportId = resolveClientReportId(prefs);
        String clientTimestamp = isoUtcNow();
        // May make a network exchange for a JWT before the upload; a null result only means no
        // Authorization header is sent.
        String jwt = resolveLauncherJwt(context);
        boolean hasJwt = jwt != null && !jwt.isEmpty();
        JsonObject body = ErrorReportPayloadBuilder.buildLauncherLog(
                context, type, detailMessage, clientReportId, clientTimestamp);
        // The client token header goes out on every request, with or without a JWT.
        PostResult result = postJson(body, PlayTalkClientToken.getOrCreate(), jwt);

        // One retry after a rate-limit response, honouring Retry-After when present
        if (result.code == 429 && !retried) {
            // Example: Retry-After: 30 gives 30,000 ms, while a missing, non-numeric or zero
            // header gives 0 and the fixed 5,000 ms wait is used. The sleep blocks the executor
            // thread.
            long waitMs = result.retryAfterMs > 0L ? result.retryAfterMs : 5_000L;
            Thread.sleep(waitMs);
            // The recursive call passes retried = true, so a second 429 is not retried and falls
            // through to the rate-limit message.
            return uploadOnce(context, type, detailMessage, true, manual);
        }

        // Only 200 and 201 count as success; other 2xx codes such as 204 reach the generic failure
        // text with their code.
        if (result.code == 200 || result.code == 201) {
            if (prefs != null) {
                // Storing the fingerprint and the pre-request time arms the duplicate window, and
                // removing the id gives the next report a fresh one.
                prefs.edit()
                        .putString(PREF_LAST_FINGERPRINT, fingerprint)
                        .putLong(PREF_LAST_UPLOAD_MS, now)
                        .remove(PREF_CLIENT_REPORT_ID)
                        .apply();
            }
            return context.getString(R.string.playtalk_error_report_sent);
        }

        // hasJwt lets 401 and 403 be told apart: a rejected key versus a request that carried
        // none.
        return userMessageForHttpCode(context, result.code, hasJwt);
    }

    /**
     * Overload for callers without a JWT flag; it assumes one was sent, so 401 and 403 give the
     * key message.
     */
    static String userMessageForHttpCode(Context context, int code) {
        return userMessageForHttpCode(context, code, true);
    }

    static String userMessageForHttpCode(Context context, int code, boolean hasJwt) {
        switch (code) {
            case 401:
            case 403:
                // Without a JWT the auth failure is shown as a generic error with its code, e.g.
                // the generic text filled with 401.
                if (!hasJwt) {
                    return context.getString(R.string.playtalk_error_report_failed_generic, code);
                }
                return context.getString(R.string.playtalk_error_report_failed_key);
            case 413:
                return context.getString(R.string.playtalk_error_report_failed_too_big);
            case 422:
                return context.getString(R.string.playtalk_error_report_failed_validation);
            case 429:
                return context.getString(R.string.playtalk_error_report_failed_rate_limit);
            case 404:
                return context.getString(R.string.playtalk_error_report_failed_server);
            default:
                // Non-positive codes, such as the -1 used for exceptions, are treated as network
                // failures.
                if (code <= 0) {
                    return context.getString(R.string.playtalk_error_report_failed_network);
                }
                return context.getString(R.string.playtalk_error_report_failed_generic, code);
        }
    }

    static String userMessageForFailure(Context context, int code, Throwable error) {
        // An IOException wins over any code; other throwables with a positive code are mapped as
        // HTTP codes, with hasJwt assumed true.
        if (error instanceof IOException || code <= 0) {
            return context.getString(R.string.playtalk_error_report_failed_network);
        }
        return userMessageForHttpCode(context, code);
    }

    /**
     * Sends the JSON body once and returns only the status code and, for 429, the Retry-After
     * delay.
     */
    private static PostResult postJson(JsonObject body, String clientToken, String jwt)
            throws IOException {
        URL url = new URL(PlayTalkErrorReportConfig.launcherLogsUrl());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        // 15-second connect and read timeouts; a timeout raises an IOException that reaches the
        // catch in uploadForUi.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty(PlayTalkErrorReportConfig.LAUNCHER_CLIENT_TOKEN_HEADER, clientToken);
        if (jwt != null && !jwt.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + jwt);
        }

        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the character count, so the fixed Content-Length
        // matches what is written; "é" is one char but two bytes.
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream outputStream = connection.getOutputStream()) {
            outputStream.write(bytes);
        }

        int code;
        try {
            // If reading the status fails, the connection is closed before the exception
            // propagates.
            code = connection.getResponseCode();
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        }
        // Retry-After is read only for 429; every other code carries 0.
        long retryAfterMs = code == 429
                ? parseRetryAfterMs(connection.getHeaderField("Retry-After"))
                : 0L;
        // For 2xx the response body is read and parsed as JSON. The parsed value is not kept and
        // any error there is swallowed, so it never changes the returned code.
        if (code >= 200 && code < 300) {
            try {
                String responseBody = readBody(connection);
                if (responseBody != null && !responseBody.isEmpty()) {
                    JsonParser.parseString(responseBody);
                }
            } catch (Throwable ignored) {
            }
        }
        connection.disconnect();
        return new PostResult(code, retryAfterMs);
    }

    /**
     * Reads to the end in 4 KiB chunks and decodes all bytes at once, so a multi-byte UTF-8
     * character split across chunks still decodes correctly.
     */
    private static String readBody(HttpURLConnection connection) throws IOException {
        InputStream input = connection.getInputStream();
        if (input == null) {
            return "";
        }
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Accepts only the delay-seconds form. Example: " 30 " trims to 30 and gives 30,000 ms, "-5"
     * gives max(0, -5,000) = 0, and an HTTP-date value fails parsing and gives 0.
     */
    static long parseRetryAfterMs(@Nullable String retryAfterHeader) {
        if (retryAfterHeader == null || retryAfterHeader.trim().isEmpty()) {
            return 0L;
        }
        try {
            long seconds = Long.parseLong(retryAfterHeader.trim());
            return Math.max(0L, seconds * 1000L);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * Prefers a cached JWT, or else exchanges the stored session's trimmed token for one and
     * caches it under PREF_KEY_LAUNCHER_JWT. An exchange error is logged and yields null, and the
     * upload then goes out without Authorization.
     */
    @Nullable
    private static String resolveLauncherJwt(Context context) {
        if (LauncherPreferences.DEFAULT_PREF == null) return null;
        SharedPreferences prefs = LauncherPreferences.DEFAULT_PREF;
        String stored = PlayTalkLauncherAuth.getLauncherJwt(prefs);
        if (stored != null && !stored.isEmpty()) {
            return stored;
        }
        PlayTalkAuth.Session session = PlayTalkJoinSession.loadPrefs(prefs);
        if (session == null || session.token == null || session.token.trim().isEmpty()) {
            return null;
        }
        try {
            String jwt = PlayTalkLauncherAuth.fetchLauncherJwt(session.token.trim());
            if (jwt != null && !jwt.isEmpty()) {
                prefs.edit().putString(PlayTalkLauncherAuth.PREF_KEY_LAUNCHER_JWT, jwt).apply();
                return jwt;
            }
        } catch (Exception error) {
            Log.w(TAG, "Could not exchange Steach session for launcher API JWT", error);
        }
        return null;
    }

    /**
     * Without preferences each call gets a new random UUID, so attempts share no id; with them the
     * stored id is reused until a success removes it.
     */
    private static String resolveClientReportId(@Nullable SharedPreferences prefs) {
        if (prefs == null) {
            return UUID.randomUUID().toString();
        }
        String existingId = prefs.getString(PREF_CLIENT_REPORT_ID, "");
        if (existingId != null && !existingId.isEmpty()) {
            return existingId;
        }
        String newId = UUID.randomUUID().toString();
        prefs.edit()
                .putString(PREF_CLIENT_REPORT_ID, newId)
                .apply();
        return newId;
    }

    /**
     * Dedup key made of the type, a NUL separator and the detail passed through
     * ErrorReportPayloadBuilder.truncate with limit 500. The NUL keeps type "ab" with detail "c"
     * distinct from type "a" with detail "bc"; a null type becomes "unknown".
     */
    private static String fingerprint(String type, String detailMessage) {
        String safeType = type == null ? "unknown" : type;
        return safeType + '\0' + ErrorReportPayloadBuilder.truncate(detailMessage, 500);
    }

    /**
     * A new formatter is built per call because SimpleDateFormat is not thread-safe; output is UTC
     * with milliseconds and a literal Z.
     */
    private static String isoUtcNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Status code from postJson plus the Retry-After delay in ms, which is 0 unless the code was
     * 429 with a usable header.
     */
    private static final class PostResult {
        final int code;
        final long retryAfterMs;

        PostResult(int code, long retryAfterMs) {
            this.code = code;
            this.retryAfterMs = retryAfterMs;
        }
    }
}
