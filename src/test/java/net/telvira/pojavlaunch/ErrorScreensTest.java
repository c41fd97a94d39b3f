/*
 * Drives the error dialogs of PlayTalkErrorReporter, and the exit and crash screens, inside a
 * Robolectric launcher started by AppHarness, with uploads going to the stub servers. Upload
 * results are judged from the line count of target/stub-launcher-logs.jsonl, which the auth stub
 * appends to once per accepted log. Comparing counts taken before and after each test step
 * isolates that step from earlier tests. One test stops the servers, so the @After hook starts
 * them again for the tests that follow. Dialog status is read by stepping the main looper one task
 * at a time, so short-lived texts are not missed.
 */
package net.telvira.pojavlaunch;

import static net.telvira.pojavlaunch.AppHarness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import net.telvira.pojavlaunch.errorreport.ErrorReportSaveActivity;
import net.telvira.pojavlaunch.errorreport.PlayTalkErrorReporter;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ErrorScreensTest {
    /**
     * The same path as AuthStub.RECEIVED_LOGS, which holds one JSON line per upload the stub
     * accepted.
     */
    private static final File RECEIVED = new File("target/stub-launcher-logs.jsonl");

    @After
    public void stubsBackUp() {
        // failedUploadShowsHelpBlocks... calls StubServers.stop(). Restarting here keeps later
        // tests' uploads reachable.
        AppHarness.startStubs();
    }

    private static List<String> received() throws Exception {
        // Before any upload has been accepted the file may not exist, which counts as zero lines.
        return RECEIVED.isFile() ? Files.readAllLines(RECEIVED.toPath()) : Collections.emptyList();
    }

    private static Dialog present(Activity activity, String technical) {
        // The fourth argument becomes the dialog message ("Try again"), and "launch_failure"
        // becomes the tag that prefixes the uploaded text, as in "[launch_failure] ...".
        PlayTalkErrorReporter.presentErrorDialog(activity, R.string.playtalk_error_kid_title, 0, "Try again",
                "launch_failure", technical, null, null, false);
        // Assumes the dialog was shown synchronously on this, the main test thread.
        return ShadowDialog.getLatestDialog();
    }

    /** Every status line shown until it reads the given text. */
    private static List<String> statusesUntil(Dialog dialog, String last) {
        // Collects each distinct visible status text in order, so a run of "sending", "sending",
        // "sent" yields [sending, sent]. It stops once the wanted text appears and fails after 20
        // s, listing what it saw.
        TextView status = dialog.findViewById(R.id.playtalk_error_status);
        List<String> seen = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            String text = status.getText().toString();
            // Hidden states are skipped, and repeats of the previous text are skipped too.
            if (status.getVisibility() == View.VISIBLE && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(text))) {
                seen.add(text);
            }
            if (seen.contains(last)) return seen;
            if (System.currentTimeMillis() > end) throw new AssertionError("status " + seen);
            // When no main-thread task is queued, it yields so a background upload can post its
            // result. Otherwise it runs exactly one task, so every intermediate text can be seen.
            if (looper.isIdle()) {
                Thread.yield();
            } else {
                looper.runOneTask();
            }
        }
    }

    /** Checks the latest error dialog's message, presses the button and lets the screen react. */
    private static void answerErrorDialog(String message, int button) {
        // Idling first lets a dialog posted from another thread appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, AppHarness.errorMessage(dialog));
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean visible(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void errorDialogUploadsTheRedactedReportWithTheLauncherJwt() throws Exception {
        LauncherActivity activity = AppHarness.start(null).get();
        AppHarness.signIn(activity);
        // The launcher JWT is stored asynchronously after sign-in. The test waits up to 10 s for
        // it, because the upload must carry it.
        idleUntil(() -> PlayTalkLauncherAuth.getLauncherJwt(LauncherPreferences.DEFAULT_PREF) != null, 10_000);
        String jwt = PlayTalkLauncherAuth.getLauncherJwt(LauncherPreferences.DEFAULT_PREF);

        // Both the phone-like number and the token value must come out as [REDACTED] in the
        // uploaded text.
        Dialog dialog = present(activity, "launch failed for 09121112233 with token=abc123");
        assertEquals("Try again", AppHarness.errorMessage(dialog));
        // The exact list also proves that no other visible status, such as a failure, showed in
        // between.
        assertEquals(List.of(activity.getString(R.string.playtalk_error_kid_sending),
                activity.getString(R.string.playtalk_error_kid_report_sent)),
                statusesUntil(dialog, activity.getString(R.string.playtalk_error_kid_report_sent)));
        List<String> logs = received();
        // The newest line is the last one, because the stub appends.
        String last = logs.get(logs.size() - 1);
        assertTrue(last, last.contains("Bearer " + jwt));
        assertTrue(last.contains("[launch_failure] launch failed for [REDACTED] with token=[REDACTED]"));
    }

    @Test
    public void failedUploadShowsHelpBlocksAndIsSentWhenShownAgainOrOnRetry() throws Exception {
        LauncherActivity activity = AppHarness.start(null).get();
        String sent = activity.getString(R.string.playtalk_error_kid_report_sent);
        // A first report goes through while the servers are up. Each text includes
        // System.nanoTime() so that it never matches a report already sent, since repeats are not
        // uploaded again.
        statusesUntil(present(activity, "first " + System.nanoTime()), sent);
        StubServers.stop();
        String technical = "no network " + System.nanoTime();
        Dialog dialog = present(activity, technical);
        // With the servers down the status ends at "failed", and both help blocks are shown.
        statusesUntil(dialog, activity.getString(R.string.playtalk_error_kid_report_failed));
        assertTrue(visible(dialog, R.id.playtalk_error_manual_block));
        assertTrue(visible(dialog, R.id.playtalk_error_urgent_block));

        AppHarness.startStubs();
        int before = received().size();
        // Showing the same failed text again uploads it once. Pressing retry on the earlier dialog
        // uploads it a second time, hence before + 2, and the manual block hides after success.
        statusesUntil(present(activity, technical), sent);
        dialog.findViewById(R.id.playtalk_error_retry_upload).performClick();
        statusesUntil(dialog, sent);
        assertFalse(visible(dialog, R.id.playtalk_error_manual_block));
        assertEquals(before + 2, received().size());
    }

    @Test
    public void anErrorShownFromAWorkerThreadAppearsOnTheScreen() throws Exception {
        LauncherActivity activity = AppHarness.start(null).get();
        // Called off the main thread, the reporter must post the dialog to the main looper. That
        // is why the looper is idled only after join().
        Thread worker = new Thread(() ->
                PlayTalkErrorReporter.showErrorWithReport(activity, 0, "worker failed", null, false));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("worker failed", AppHarness.errorMessage(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void downloadWritesTheReportAndOpensTheChooserThroughTheFileProvider() throws Exception {
        LauncherActivity activity = AppHarness.start(null).get();
        Dialog dialog = present(activity, "export me");
        // Download writes exactly one file under cacheDir/error_reports and shares it as a content
        // URI with the file provider authority, wrapped in a chooser.
        dialog.findViewById(R.id.playtalk_error_download).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.playtalk.launcher.errorreport", uri.getAuthority());
        File[] reports = new File(activity.getCacheDir(), "error_reports").listFiles();
        assertEquals(1, reports.length);
        assertTrue(Files.readString(reports[0].toPath()).contains("Error: export me"));

        // The first initial intent opens ErrorReportSaveActivity, which asks for
        // ACTION_CREATE_DOCUMENT. Answering with a file URI makes it copy the report byte for
        // byte.
        Intent save = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Activity saver = Robolectric.buildActivity(ErrorReportSaveActivity.class, save).setup().get();
        Intent create = shadowOf(saver).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File saved = new File(activity.getCacheDir(), "saved.txt");
        shadowOf(saver).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        assertEquals(Files.readString(reports[0].toPath()), Files.readString(saved.toPath()));
    }

    @Test
    public void autoUploadSettingIsHonouredAndTheSameReportIsSentOncePerHour() throws Exception {
        LauncherActivity activity = AppHarness.start(null).get();
        String technical = "same failure " + System.nanoTime();
        PlayTalkErrorReporter.setAutoUploadEnabled(false);
        int before = received().size();
        Dialog quiet = present(activity, technical);
        // The 300 ms sleep and the idle give any upload that was wrongly started time to arrive,
        // before checking that none did and that the status stayed hidden.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(visible(quiet, R.id.playtalk_error_status));
        assertEquals(before, received().size());

        PlayTalkErrorReporter.setAutoUploadEnabled(true);
        String sent = activity.getString(R.string.playtalk_error_kid_report_sent);
        // Both presentations reach "sent", yet only one line is received, so the repeat is
        // reported as sent without a second upload.
        statusesUntil(present(activity, technical), sent);
        statusesUntil(present(activity, technical), sent);
        assertEquals(before + 1, received().size());
    }

    @Test
    public void gameExitDialogShowsTheStopAndClosingItClosesTheScreen() {
        // The host activity is only built, not set up. showExitMessage just starts ExitActivity
        // with an intent, and the test then runs that intent itself.
        Activity host = Robolectric.buildActivity(LauncherActivity.class).get();
        ExitActivity.showExitMessage(host, 3, false);
        Intent intent = shadowOf(host).getNextStartedActivity();
        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class, intent).setup().get();
        // Confirming the game-stopped dialog finishes ExitActivity.
        answerErrorDialog(exit.getString(R.string.playtalk_error_kid_game_stopped), AlertDialog.BUTTON_POSITIVE);
        assertTrue(exit.isFinishing());
    }

    @Test
    public void uncaughtExceptionWritesTheCrashAndRestartOpensTheLauncher() throws Exception {
        // Calling the installed default handler directly must write latestcrash.txt under
        // DIR_GAME_HOME and start FatalErrorActivity from the application.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(Tools.read(new File(Tools.DIR_GAME_HOME, "latestcrash.txt").getPath()).contains("boom"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FatalErrorActivity.class.getName(), intent.getComponent().getClassName());

        FatalErrorActivity crash = Robolectric.buildActivity(FatalErrorActivity.class, intent).setup().get();
        // The negative button restarts the launcher and finishes the crash screen.
        answerErrorDialog(crash.getString(R.string.playtalk_error_kid_launcher_crash), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(crash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(crash.isFinishing());
    }

    @Test
    public void showErrorWithReportClosesTheScreenOnOk() {
        LauncherActivity activity = AppHarness.start(null).get();
        // The last argument true makes OK finish the activity. In the worker-thread test it is
        // false.
        PlayTalkErrorReporter.showErrorWithReport(activity, 0, "Java runtime missing", null, true);
        answerErrorDialog("Java runtime missing", AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void haltOnChildErrorDialogBlocksUntilDismissedOrDestroyed() throws Exception {
        // The loop runs twice: first the dialog is dismissed, then the activity is destroyed. The
        // expected result equals destroy, so false after dismissal and true after destruction.
        ActivityController<LauncherActivity> controller = AppHarness.start(null);
        for (boolean destroy : new boolean[]{false, true}) {
            AtomicReference<Boolean> ended = new AtomicReference<>();
            // The call blocks until the dialog ends, so it runs on a worker thread while the test
            // thread drives the UI.
            Thread waiter = new Thread(() -> {
                try {
                    ended.set(PlayTalkErrorReporter.haltOnChildErrorDialog(controller.get().getLifecycle(),
                            controller.get(), R.string.playtalk_error_kid_game_stopped, "game_exit", "exit_code=1"));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            Dialog before = ShadowDialog.getLatestDialog();
            waiter.start();
            // Waits for a new dialog, comparing against the one that was latest before the worker
            // started.
            idleUntil(() -> ShadowDialog.getLatestDialog() != before, 5_000);
            assertTrue(waiter.isAlive());
            if (destroy) {
                controller.pause().stop().destroy();
            } else {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A bounded join, followed by assertNotNull, turns a call that never returns into a
            // failure instead of a hung test.
            waiter.join(5_000);
            assertNotNull(ended.get());
            assertEquals(destroy, ended.get());
        }
        // Once the lifecycle is destroyed, the call must return true at once, because it runs here
        // on the test thread with no one to dismiss a dialog.
        assertTrue(PlayTalkErrorReporter.haltOnChildErrorDialog(controller.get().getLifecycle(),
                controller.get(), 0, "game_exit", "x"));
    }
}
