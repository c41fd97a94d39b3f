package net.telvira.pojavlaunch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.StubServers;

/** Starts the launcher as Android does, with the stand-in servers up, and waits on its work. */
final class AppHarness {
    private AppHarness() {}

    static LauncherActivity start(Intent intent) {
        try {
            StubServers.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Static state outlives a test in the same JVM: prefetch and server config start over. */
    static void resetProcessState() throws Exception {
        set(PlayTalkPrefetch.class, "sState", enumValue(PlayTalkPrefetch.class, "State", "IDLE"));
        set(PlayTalkServerConfig.class, "loaded", false);
        set(PlayTalkServerConfig.class, "productionHost", PlayTalkServerConfig.FALLBACK_HOST);
        set(PlayTalkServerConfig.class, "productionPort", PlayTalkServerConfig.FALLBACK_PORT);
        PlayTalkDeepLink.takePendingAuthCode();
    }

    private static Object enumValue(Class<?> owner, String name, String value) throws Exception {
        for (Class<?> inner : owner.getDeclaredClasses()) {
            if (inner.getSimpleName().equals(name)) {
                for (Object constant : inner.getEnumConstants()) {
                    if (constant.toString().equals(value)) return constant;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void set(Class<?> owner, String field, Object value) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
