/*
 * Drives the launcher activity under Robolectric against the stub servers. It checks phone
 * sign-in, deep-link and auth-code sign-in, restoring a saved session, the announcements ticker,
 * sign-out and the local account that sign-in creates. Each test starts the activity through
 * AppHarness and acts on its views. It then asserts at once or waits with idleUntil for background
 * work to reach the UI. Several tests stop the stub servers to force network failures, and saved
 * sessions are read and written through PlayTalkJoinSession in the default preferences.
 */
package net.telvira.pojavlaunch;

import static net.telvira.pojavlaunch.AppHarness.click;
import static net.telvira.pojavlaunch.AppHarness.idleUntil;
import static net.telvira.pojavlaunch.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.MinecraftAccount;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Application context for the tests that call PlayTalkAuth directly, outside any activity.
     */
    private static final Context APP = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, including those that call StubServers.stop, so the next test does not
     * begin with the servers down.
     */
    @After
    public void stubsBackUp() {
        AppHarness.startStubs();
    }

    /**
     * The tests take a visible signed-in shell as the sign of being signed in, so GONE and
     * INVISIBLE both count as signed out.
     */
    private static boolean signedIn(LauncherActivity activity) {
        return activity.findViewById(R.id.playtalk_signed_in_shell).getVisibility() == View.VISIBLE;
    }

    /**
     * Waits for the newest dialog to hold the error message view, not just for any dialog to
     * exist, and then reads that message through AppHarness.
     */
    private static String waitForErrorDialog() {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.playtalk_error_message) != null, 10_000);
        return AppHarness.errorMessage(ShadowDialog.getLatestDialog());
    }

    @Test
    public void phoneLoginShowsMinecraftName() {
        LauncherActivity activity = AppHarness.start(null).get();
        AppHarness.signIn(activity);
        // A successful phone login must both show the Minecraft name and hide the login panel.
        assertEquals("sara_a", text(activity, R.id.playtalk_signed_in));
        assertEquals(View.GONE, activity.findViewById(R.id.playtalk_login_panel).getVisibility());
    }

    @Test
    public void malformedPhoneAndEmptyPasswordAreRefusedWithToasts() {
        LauncherActivity activity = AppHarness.start(null).get();
        // Four digits stay too short after normalizePhone (see PhoneNumberTest), so the phone
        // toast is expected even though a password is given.
        AppHarness.logIn(activity, "0912", "x");
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.playtalk_phone_invalid)));

        // A valid phone with an empty password must hit the password check instead.
        AppHarness.logIn(activity, "+98 912 345 6789", "");
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.playtalk_password_required)));
        // Neither refused attempt may sign in.
        assertFalse(signedIn(activity));
    }

    @Test
    public void refusedLoginShowsServerMessage() {
        LauncherActivity activity = AppHarness.start(null).get();
        AppHarness.logIn(activity, AppHarness.PHONE, "wrong");
        // The dialog repeats the server's text. AuthStub.login sends this message with 422 when
        // the phone matches a user but the password does not.
        assertEquals("The phone number or password is incorrect.", waitForErrorDialog());
        assertFalse(signedIn(activity));
        // After a refusal the login button must be usable again.
        assertTrue(activity.findViewById(R.id.playtalk_login_button).isEnabled());
    }

    @Test
    public void aLoginThatFailsAfterTheScreenIsGoneShowsNothing() throws Exception {
        ActivityController<LauncherActivity> controller = AppHarness.start(null);
        // With the stub servers stopped, a plain loopback socket on port 443 with a backlog of one
        // takes the login's connection instead.
        StubServers.stop();
        try (ServerSocket server = new ServerSocket(443, 1, InetAddress.getLoopbackAddress())) {
            AppHarness.logIn(controller.get(), AppHarness.PHONE, AppHarness.PASSWORD);
            // Blocks until the login connects, so the activity is destroyed while the request is
            // in flight. Closing the connection afterwards makes the login fail only once the
            // screen is gone.
            Socket connection = server.accept();
            controller.pause().stop().destroy();
            connection.close();
        }
        // Waits until no executor task is active and the failure has been logged under the
        // MainMenuFragment tag. It then runs the main looper, so any callback the failed login
        // posted runs against the destroyed activity. The test passes if nothing throws.
        idleUntil(() -> ((ThreadPoolExecutor) PojavApplication.sExecutorService).getActiveCount() == 0
                && ShadowLog.getLogsForTag("MainMenuFragment").stream()
                        .anyMatch(log -> "Steach login failed".equals(log.msg)), 10_000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unverifiedPhoneGetsTheVerifyPrompt() {
        LauncherActivity activity = AppHarness.start(null).get();
        // AuthStub answers a matching but unverified user with 403. The dialog must show the
        // launcher's own verify-phone string, not the server's message.
        AppHarness.logIn(activity, "0935 000 0007", "reza-secret");
        assertEquals(activity.getString(R.string.playtalk_login_verify_phone), waitForErrorDialog());
    }

    @Test
    public void deepLinkOnColdStartSignsIn() throws Exception {
        AppHarness.startStubs();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("playtalk://auth?code=" + AppHarness.launcherCode()));
        LauncherActivity activity = AppHarness.start(link).get();
        idleUntil(() -> signedIn(activity), 10_000);
        assertEquals("sara_a", text(activity, R.id.playtalk_signed_in));
    }

    @Test
    public void authCodeExtraOnNewIntentSignsIn() throws Exception {
        ActivityController<LauncherActivity> controller = AppHarness.start(null);
        // Here the code arrives as an extra through newIntent on an activity that is already
        // running, instead of in a link.
        controller.newIntent(new Intent().putExtra(PlayTalkDeepLink.EXTRA_AUTH_CODE, AppHarness.launcherCode()));
        idleUntil(() -> signedIn(controller.get()), 10_000);
    }

    @Test
    public void usedCodeShowsTheErrorDialog() throws Exception {
        AppHarness.startStubs();
        String code = AppHarness.launcherCode();
        // Exchanging the code once beforehand uses it up. AuthStub.exchangeCode removes a code
        // from its map, so the link's exchange gets 422 with the expired message.
        PlayTalkAuth.exchangeLauncherCode(APP, code);
        LauncherActivity activity = AppHarness.start(
                new Intent(Intent.ACTION_VIEW, Uri.parse("playtalk://auth?code=" + code))).get();
        assertEquals("This sign-in link has expired.", waitForErrorDialog());
        assertFalse(signedIn(activity));
    }

    @Test
    public void savedSessionIsRefreshedAtStart() throws Exception {
        AppHarness.startStubs();
        // Logs in for a token the stub accepts, then saves it with a stale Minecraft name so the
        // refresh has something to change.
        PlayTalkAuth.Session fresh = PlayTalkAuth.login(APP, AppHarness.PHONE, AppHarness.PASSWORD);
        PlayTalkJoinSession.savePrefs(LauncherPreferences.DEFAULT_PREF,
                new PlayTalkAuth.Session(fresh.token, 42, "Sara", AppHarness.PHONE, "old_name"), null);
        LauncherActivity activity = AppHarness.start(null).get();
        // The saved session alone must show the signed-in shell at once, before the refresh
        // replaces the stale name.
        assertTrue(signedIn(activity));
        idleUntil(() -> "sara_a".equals(text(activity, R.id.playtalk_signed_in)), 10_000);
    }

    @Test
    public void rejectedSavedSessionSignsOut() {
        // This token was never issued, so AuthStub.bearerUser answers 401 for it.
        PlayTalkJoinSession.savePrefs(LauncherPreferences.DEFAULT_PREF,
                new PlayTalkAuth.Session("revoked-token", 42, "Sara", AppHarness.PHONE, "sara_a"), null);
        LauncherActivity activity = AppHarness.start(null).get();
        idleUntil(() -> !signedIn(activity), 10_000);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.playtalk_session_expired)));
        // The rejected session must also be removed from the preferences.
        assertNull(PlayTalkJoinSession.loadPrefs(LauncherPreferences.DEFAULT_PREF));
    }

    @Test
    public void eventsFeedFillsTickerAndRefreshReloadsIt() {
        LauncherActivity activity = AppHarness.start(null).get();
        AppHarness.signIn(activity);
        // Both lines come from the announcements the stub serves after sign-in.
        idleUntil(() -> text(activity, R.id.playtalk_feed_ticker).contains("Build contest — Saturday at 10:00"), 10_000);
        assertTrue(text(activity, R.id.playtalk_feed_ticker).contains("School map — The new school map is open"));

        // With the servers down, refresh must replace the ticker with the error string rather than
        // keep the old items.
        StubServers.stop();
        click(activity, R.id.playtalk_feed_refresh);
        idleUntil(() -> text(activity, R.id.playtalk_feed_ticker)
                .equals(activity.getString(R.string.playtalk_events_error)), 10_000);
    }

    @Test
    public void signOutReturnsToLoginAndClearsSession() {
        LauncherActivity activity = AppHarness.start(null).get();
        AppHarness.signIn(activity);
        // Writes the game-side session files first, so sign-out has files to delete.
        PlayTalkJoinSession.writeGameFiles(PlayTalkJoinSession.loadPrefs(LauncherPreferences.DEFAULT_PREF));
        File sessionFile = new File(Tools.DIR_GAME_NEW, "playtalk_session.json");
        assertTrue(sessionFile.isFile());

        click(activity, R.id.playtalk_sign_out);
        assertFalse(signedIn(activity));
        // Sign-out must delete both game files and the saved session, not just change the UI.
        assertFalse(sessionFile.exists());
        assertFalse(new File(Tools.DIR_GAME_NEW, "playtalk_phone.json").exists());
        assertNull(PlayTalkJoinSession.loadPrefs(LauncherPreferences.DEFAULT_PREF));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.playtalk_signed_out)));
    }

    @Test
    public void localAccountIsSavedAndSelectedInTheSpinner() {
        LauncherActivity activity = AppHarness.start(null).get();
        AppHarness.signIn(activity);
        Spinner spinner = activity.findViewById(R.id.account_spinner);
        // Sign-in saves a local account under the Minecraft name, selects it in the spinner and
        // makes it the current profile.
        idleUntil(() -> "sara_a".equals(spinner.getSelectedItem()), 5_000);
        assertNotNull(MinecraftAccount.load("sara_a"));
        assertEquals("sara_a", PojavProfile.getCurrentProfileName());
    }
}
