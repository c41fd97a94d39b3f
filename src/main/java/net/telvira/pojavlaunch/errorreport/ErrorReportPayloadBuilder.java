/*
 * Builds the error-report data in three forms. build gives a flat JSON body, buildLauncherLog a
 * launcher-log JSON body with report details nested under "context", and buildExportText the
 * human-readable text saved or shared by the exporter. Both JSON builders attach the redacted log
 * tail, gzipped and Base64-encoded. They then repeatedly shorten only that log string until the
 * serialized body fits MAX_BODY_BYTES. truncate, osDescription and resolveUsername are shared so
 * every form applies the same defaults for null or empty input.
 */
package net.telvira.pojavlaunch.errorreport;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import net.telvira.pojavlaunch.BuildConfig;
import net.telvira.pojavlaunch.PlayTalkClientToken;
import net.telvira.pojavlaunch.PlayTalkJoinSession;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

public final class ErrorReportPayloadBuilder {

    private ErrorReportPayloadBuilder() {
    }

    public static JsonObject build(Context context,
                                   String errorType,
                                   String errorMessage,
                                   String clientReportId,
                                   String occurredAt) throws IOException {
        // A null message becomes "". A null errorType becomes "unknown" below. client_report_id,
        // occurred_at and username are omitted entirely when null or empty, not sent as empty
        // strings.
        String message = truncate(errorMessage, PlayTalkErrorReportConfig.MAX_ERROR_MESSAGE_CHARS);

        JsonObject root = new JsonObject();
        root.addProperty("platform", "android");
        root.addProperty("launcher_version", BuildConfig.VERSION_NAME);
        root.addProperty("os", osDescription());
        root.addProperty("error_type", errorType != null ? errorType : "unknown");
        root.addProperty("error_message", message);
        if (clientReportId != null && !clientReportId.isEmpty()) {
            root.addProperty("client_report_id", clientReportId);
        }
        if (occurredAt != null && !occurredAt.isEmpty()) {
            root.addProperty("occurred_at", occurredAt);
        }

        String username = resolveUsername(context);
        if (username != null && !username.isEmpty()) {
            root.addProperty("username", username);
        }

        // MAX_RAW_LOG_BYTES (512 KiB) is the most raw log read before compression.
        String logText = ErrorReportLogCollector.collectRedactedLogText(PlayTalkErrorReportConfig.MAX_RAW_LOG_BYTES);
        if (!logText.isEmpty()) {
            // NO_WRAP keeps the Base64 on one line, so the JSON string carries no embedded
            // newlines.
            String logGzip = Base64.encodeToString(
                    ErrorReportLogCollector.gzipUtf8(logText),
                    Base64.NO_WRAP);
            // The log is added last, so fitting only ever shortens log_gzip and leaves every other
            // field intact.
            root = fitBodyWithLog(root, logGzip);
        }

        return root;
    }

    /**
     * Launcher log payload; the report details are nested under {@code "context"}.
     */
    public static JsonObject buildLauncherLog(Context context,
                                              String errorType,
                                              String errorMessage,
                                              String clientReportId,
                                              String occurredAt) throws IOException {
        String type = errorType != null ? errorType : "unknown";
        String body = truncate(errorMessage, PlayTalkErrorReportConfig.MAX_ERROR_MESSAGE_CHARS);
        // The body is cut first to the error-message limit, then the "[type] " prefix is added and
        // the whole is cut to the launcher-log limit. A long type can therefore push part of the
        // body out.
        String message = truncate("[" + type + "] " + body, PlayTalkErrorReportConfig.MAX_LAUNCHER_LOG_MESSAGE_CHARS);

        JsonObject reportContext = new JsonObject();
        reportContext.addProperty("platform", "android");
        if (clientReportId != null && !clientReportId.isEmpty()) {
            reportContext.addProperty("client_report_id", clientReportId);
        }
        reportContext.addProperty("error_type", type);
        if (occurredAt != null && !occurredAt.isEmpty()) {
            reportContext.addProperty("occurred_at", occurredAt);
        }
        String username = resolveUsername(context);
        if (username != null && !username.isEmpty()) {
            reportContext.addProperty("username", username);
        }

        JsonObject root = new JsonObject();
        root.addProperty("message", message);
        root.addProperty("level", "error");
        root.addProperty("source", type);
        root.addProperty("app_version", BuildConfig.VERSION_NAME);
        root.addProperty("os_info", osDescription());
        root.addProperty("client_token", PlayTalkClientToken.getOrCreate());

        String logText = ErrorReportLogCollector.collectRedactedLogText(PlayTalkErrorReportConfig.MAX_RAW_LOG_BYTES);
        if (!logText.isEmpty()) {
            String logGzip = Base64.encodeToString(
                    ErrorReportLogCollector.gzipUtf8(logText),
                    Base64.NO_WRAP);
            // The fitted body already contains context with log_gzip. Only the no-log path below
            // attaches context itself.
            return fitLauncherLogBody(root, reportContext, logGzip);
        }
        root.add("context", reportContext);
        return root;
    }

    /**
     * Works on deep copies, so the caller's root and context objects are not modified. Each pass
     * cuts the Base64 string to 75% of its length and re-measures the whole body. Example: lengths
     * go 1000 → 750 → 562 → 421 and so on until the body fits. When the length reaches 1, the next
     * length is 0 and log_gzip is removed. A body still over the limit without the log is returned
     * as is.
     */
    static JsonObject fitLauncherLogBody(JsonObject baseRoot, JsonObject context, String logGzipBase64) {
        JsonObject ctx = context.deepCopy();
        ctx.addProperty("log_gzip", logGzipBase64);
        JsonObject root = baseRoot.deepCopy();
        root.add("context", ctx);
        String logGzip = logGzipBase64;
        while (encodedSize(root) > PlayTalkErrorReportConfig.MAX_BODY_BYTES && logGzip.length() > 0) {
            int newLen = (int) (logGzip.length() * 0.75);
            if (newLen <= 0) {
                root.getAsJsonObject("context").remove("log_gzip");
                break;
            }
            logGzip = logGzip.substring(0, newLen);
            root.getAsJsonObject("context").addProperty("log_gzip", logGzip);
        }
        return root;
    }

    /**
     * Same shrinking loop as fitLauncherLogBody, but log_gzip sits at the top level of the body.
     */
    static JsonObject fitBodyWithLog(JsonObject baseRoot, String logGzipBase64) {
        JsonObject root = baseRoot.deepCopy();
        root.addProperty("log_gzip", logGzipBase64);
        String logGzip = logGzipBase64;
        while (encodedSize(root) > PlayTalkErrorReportConfig.MAX_BODY_BYTES && logGzip.length() > 0) {
            int newLen = (int) (logGzip.length() * 0.75);
            if (newLen <= 0) {
                root.remove("log_gzip");
                break;
            }
            logGzip = logGzip.substring(0, newLen);
            root.addProperty("log_gzip", logGzip);
        }
        return root;
    }

    /**
     * Measures the UTF-8 byte length of the compact JSON from toString(). This is the figure both
     * fitting loops compare against MAX_BODY_BYTES.
     */
    static int encodedSize(JsonObject root) {
        return root.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * The log here is plain redacted text, neither gzipped nor fitted to a body limit. The stack
     * trace is also passed through LogRedactor before it is appended.
     */
    public static String buildExportText(Context context,
                                         String errorType,
                                         String errorMessage,
                                         Throwable throwable) {
        StringBuilder builder = new StringBuilder();
        builder.append("PlayTalk launcher error report\n");
        builder.append("Launcher version: ").append(BuildConfig.VERSION_NAME).append('\n');
        builder.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        builder.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        builder.append("Time: ").append(isoUtcNow()).append('\n');
        builder.append("Error type: ").append(errorType != null ? errorType : "unknown").append('\n');
        builder.append("Error: ")
                .append(truncate(errorMessage, PlayTalkErrorReportConfig.MAX_ERROR_MESSAGE_CHARS)).append("\n\n");

        if (throwable != null) {
            builder.append("Stack trace:\n")
                    .append(LogRedactor.redact(Log.getStackTraceString(throwable)))
                    .append("\n\n");
        }

        builder.append("--- Log (redacted) ---\n")
                .append(ErrorReportLogCollector.collectRedactedLogText(PlayTalkErrorReportConfig.MAX_RAW_LOG_BYTES))
                .append("\n\n")
                .append(context.getString(R.string.playtalk_error_report_support_hint))
                .append('\n');
        return builder.toString();
    }

    private static String osDescription() {
        return String.format(Locale.US,
                "Android %s / %s %s",
                Build.VERSION.RELEASE,
                Build.MANUFACTURER,
                Build.MODEL);
    }

    /**
     * Returns null when the default preferences are not yet initialised or the stored name is
     * blank. Otherwise it returns the trimmed name.
     */
    private static String resolveUsername(Context context) {
        if (LauncherPreferences.DEFAULT_PREF == null) {
            return null;
        }
        String username = LauncherPreferences.DEFAULT_PREF.getString(PlayTalkJoinSession.PREF_KEY_MC_USERNAME, "");
        if (username != null && !username.trim().isEmpty()) {
            return username.trim();
        }
        return null;
    }

    /**
     * Counts UTF-16 chars, not bytes. Example: a 10-char value with maxChars 4 keeps its first 4
     * chars.
     */
    static String truncate(String value, int maxChars) {
        if (value == null) {
            return "";
        }
        if (value.length() <= maxChars) {
            return value;
        }
        return value.substring(0, maxChars);
    }

    /**
     * A random UUID string, for callers to pass to build or buildLauncherLog as clientReportId.
     */
    public static String newClientReportId() {
        return UUID.randomUUID().toString();
    }

    /**
     * A fresh formatter is made on each call, so no SimpleDateFormat instance is shared between
     * threads. The literal 'Z' is correct only because the time zone is set to UTC.
     */
    static String isoUtcNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
