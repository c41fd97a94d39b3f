package net.telvira.pojavlaunch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import net.telvira.pojavlaunch.extra.ExtraCore;

import stubs.StubServers;

/** Starts the launcher as Android does, with the stand-in servers up, and waits on its work. */
final class AppHarness {
    static final String PHONE = "09123456789";
    static final String PASSWORD = "sara-secret";

    private AppHarness() {}

    /** Starts the launcher and waits until a prefetch that it started has ended. */
    static ActivityController<LauncherActivity> start(Intent intent) {
        startStubs();
        forgetFileProviderRoots();
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        idleUntil(() -> !PlayTalkPrefetch.isInProgress(), 60_000);
        return controller;
    }

    static void startStubs() {
        try {
            StubServers.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Serves a temporary copy of stubs/, which the test may change, until serveTrackedStubs. */
    static File serveStubsCopy() throws IOException {
        File copy = Files.createTempDirectory("stubs").toFile();
        FileUtils.copyDirectory(new File("stubs"), copy);
        StubServers.stop();
        System.setProperty("stubs.dir", copy.getPath());
        startStubs();
        return copy;
    }

    static void serveTrackedStubs() {
        StubServers.stop();
        String copy = System.clearProperty("stubs.dir");
        if (copy != null) FileUtils.deleteQuietly(new File(copy));
        startStubs();
    }

    /** A launcher code for the stand-in's user, as the website hands one out. */
    static String launcherCode() throws Exception {
        String token = PlayTalkAuth.login(RuntimeEnvironment.getApplication(), PHONE, PASSWORD).token;
        HttpURLConnection connection = (HttpURLConnection) new URL(
                PlayTalkConfig.AUTH_API_BASE + "/v1/minecraft/launcher/auth/start").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setDoOutput(true);
        connection.getOutputStream().close();
        String reply = Tools.read(connection.getInputStream());
        return PlayTalkLauncherAuth.parseCodeFromDeepLink(reply);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Fills the login panel and presses its button. */
    static void logIn(Activity activity, String phone, String password) {
        ((EditText) activity.findViewById(R.id.phone_number_input)).setText(phone);
        ((EditText) activity.findViewById(R.id.password_input)).setText(password);
        click(activity, R.id.playtalk_login_button);
    }

    /** Waits until the activity starts the game host, and returns the intent that starts it. */
    static Intent awaitGameStart(Activity activity, long timeoutMs) {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, timeoutMs);
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (!MainActivity.class.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("started " + started);
        }
        return started;
    }

    /** The message of an error dialog. */
    static String errorMessage(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.playtalk_error_message)).getText().toString();
    }

    /** Signs in through the login panel and waits for the signed-in shell. */
    static void signIn(Activity activity) {
        logIn(activity, PHONE, PASSWORD);
        idleUntil(() -> activity.findViewById(R.id.playtalk_signed_in_shell).getVisibility() == View.VISIBLE, 10_000);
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
        Field values = ExtraCore.class.getDeclaredField("VALUES");
        values.setAccessible(true);
        ((java.util.Map<?, ?>) values.get(null)).clear();
    }

    /** FileProvider keeps each authority's folders for the process; every test has new folders. */
    static void forgetFileProviderRoots() {
        try {
            Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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
