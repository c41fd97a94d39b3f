package net.telvira.pojavlaunch.errorreport;

import net.telvira.pojavlaunch.PlayTalkConfig;

/** Error-report endpoint configuration (shared auth API base + launcher logs path). */
public final class PlayTalkErrorReportConfig {

    /** POST endpoint path for launcher logs. */
    public static final String LAUNCHER_LOGS_PATH = "/v1/minecraft/launcher/logs";

    public static final String LAUNCHER_CLIENT_TOKEN_HEADER = "X-Launcher-Client-Token";

    /**
     * 512 × 1024 = 524,288 bytes.
     */
    public static final int MAX_RAW_LOG_BYTES = 512 * 1024;
    /**
     * 1024 × 1024 = 1,048,576 bytes.
     */
    public static final int MAX_BODY_BYTES = 1024 * 1024;
    public static final int MAX_LAUNCHER_LOG_MESSAGE_CHARS = 5_000;
    public static final int MAX_ERROR_MESSAGE_CHARS = 2_000;

    private PlayTalkErrorReportConfig() {}

    public static String apiBase() {
        return PlayTalkConfig.resolvedAuthApiBase();
    }

    public static String launcherLogsUrl() {
        return apiBase() + LAUNCHER_LOGS_PATH;
    }

    /**
     * Same endpoint as launcherLogsUrl.
     */
    public static String errorReportsUrl() {
        return launcherLogsUrl();
    }

    /** No static app key; API JWT is sent via Authorization when available. */
    public static String appKey() {
        return "";
    }
}
