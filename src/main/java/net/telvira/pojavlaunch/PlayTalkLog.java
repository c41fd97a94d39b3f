/*
 * Writes tagged log lines through android.util.Log.println, which is looked up once by reflection
 * when the class loads. Any lookup or call failure falls back to standard output, so logging also
 * works where that class cannot be loaded.
 */
package net.telvira.pojavlaunch;

import java.lang.reflect.Method;

/** Structured logs for PlayTalk launcher events. */
public final class PlayTalkLog {
    /**
     * Null when the lookup failed, in which case every call prints to System.out.
     */
    private static final Method PRINTLN = resolvePrintln();

    private PlayTalkLog() {
    }

    public static void info(String tag, String message) {
        log(android.util.Log.INFO, tag, message);
    }

    public static void warn(String tag, String message) {
        log(android.util.Log.WARN, tag, message);
    }

    /**
     * The priority goes straight to println; the stdout fallback drops it and prints "tag
     * message".
     */
    private static void log(int priority, String tag, String message) {
        if (PRINTLN != null) {
            try {
                // Static method, so the receiver passed to invoke is null.
                PRINTLN.invoke(null, priority, tag, message);
                return;
            } catch (Throwable ignored) {
                // Fall through to stdout.
            }
        }
        System.out.println(tag + " " + message);
    }

    private static Method resolvePrintln() {
        try {
            Class<?> logClass = Class.forName("android.util.Log");
            return logClass.getMethod("println", int.class, String.class, String.class);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
