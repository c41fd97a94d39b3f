package net.telvira.pojavlaunch;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.playtalk.launcher";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10010016;
    public static final String VERSION_NAME = "playtalk-20261115-94d4748-release-1.1.16";
    public static final String PLAYTALK_DISPLAY_VERSION = "1.1.16";
    public static final String PLAYTALK_CHANNEL = "stable";
    public static final String PLAYTALK_APP_KEY = "";
}
