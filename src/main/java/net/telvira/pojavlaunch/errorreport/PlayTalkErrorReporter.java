/*
 * Shows the error dialog for launcher failures and ties it to report uploads and exports.
 * presentErrorDialog redacts the technical text once, fills the dialog, wires the download and
 * retry buttons and starts an automatic upload when the dialog appears. Every upload status goes
 * through applyUploadStatus, which shows or hides the manual and urgent blocks.
 * showErrorWithReport wraps it for launch failures, and haltOnChildErrorDialog blocks a worker
 * thread until the dialog is dismissed or the lifecycle is destroyed.
 */
package net.telvira.pojavlaunch.errorreport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import java.util.concurrent.atomic.AtomicBoolean;

import net.telvira.pojavlaunch.LauncherActivity;
import net.telvira.pojavlaunch.MainActivity;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;

/** Shows error dialogs and uploads launcher error reports. */
public final class PlayTalkErrorReporter {

    /**
     * Kind strings sent as the report type; together with the detail they form the
     * duplicate-upload fingerprint.
     */
    public static final String TYPE_LAUNCH_FAILURE = "launch_failure";

    public static final String TYPE_FATAL_STARTUP = "fatal_startup";

    public static final String TYPE_GAME_EXIT = "game_exit";

    public static final String TYPE_STEACH_LOGIN = "steach_login";

    public static final String TYPE_PREFETCH_FAILURE = "prefetch_failure";

    public static final String TYPE_LAUNCHER_CRASH = "launcher_crash";

    private PlayTalkErrorReporter() {}

    /**
     * Example: (11, true) gives fatal_signal=11 and (1, false) gives exit_code=1.
     */
    public static String gameExitTechnicalDetails(int exitCode, boolean isSignal) {
        return isSignal ? "fatal_signal=" + exitCode : "exit_code=" + exitCode;
    }

    public static void report(Context context, String kind, String detail, @Nullable Throwable cause) {
        // Intentionally a no-op.
    }

    public static boolean isAutoUploadEnabled() {
        return ErrorReportUploader.isAutoUploadEnabled();
    }

    public static void setAutoUploadEnabled(boolean enabled) {
        ErrorReportUploader.setAutoUploadEnabled(enabled);
    }

    /**
     * Falls back to the cause's message when technical is null or empty, then to an empty string.
     * The result always passes through LogRedactor, so token=abc becomes token=[REDACTED].
     */
    private static String safeMessage(String technical, @Nullable Throwable cause) {
        String detail = technical != null && !technical.isEmpty()
                ? technical
                : (cause != null ? cause.getMessage() : null);
        return LogRedactor.redact(detail != null ? detail : "");
    }

    /** Shows a launch-failure error dialog; optionally closes the activity once it is dismissed. */
    public static void showErrorWithReport(Context context,
                                           int titleRes,
                                           @Nullable String technical,
                                           @Nullable Throwable cause,
                                           boolean finishOnOk) {
        // The same text is both the dialog body, shown unredacted, and the technical text, which
        // presentErrorDialog redacts for uploads and exports; a title of 0 falls back to the kid
        // title.
        String message = technical != null ? technical : (cause != null ? cause.getMessage() : "");
        presentErrorDialog(context,
                titleRes != 0 ? titleRes : R.string.playtalk_error_kid_title,
                0,
                message,
                TYPE_LAUNCH_FAILURE,
                message,
                cause,
                finishOnOk ? () -> {
                    // Runs on any dismissal: MainActivity exits the whole app, other activities
                    // only finish, and a non-Activity context does nothing.
                    if (context instanceof Activity) {
                        if (context instanceof MainActivity) {
                            Tools.fullyExit();
                            return;
                        }
                        ((Activity) context).finish();
                    }
                } : null,
                false);
    }

    /**
     * The dialog shows bodyText as given, or bodyRes, or a generic body. Uploads and exports use
     * only the redacted technical text. It can be called off the UI thread, and the returned
     * dialog may not be showing yet. On a thread without a Looper, where no dialog can be made,
     * the call moves to the UI thread and returns null.
     */
    @Nullable
    public static AlertDialog presentErrorDialog(Context context,
                                                 int titleRes,
                                                 int bodyRes,
                                                 @Nullable String bodyText,
                                                 @NonNull String kind,
                                                 @NonNull String technical,
                                                 @Nullable Throwable cause,
                                                 @Nullable Runnable onDismiss,
                                                 boolean showRestart) {
        // A thread without a Looper cannot build the dialog, so the same call is reposted to the
        // UI thread and this call returns null.
        if (Looper.myLooper() == null) {
            Tools.runOnUiThread(() -> presentErrorDialog(context, titleRes, bodyRes, bodyText, kind,
                    technical, cause, onDismiss, showRestart));
            return null;
        }
        // Computed once so export, retry and automatic upload all send identical redacted text.
        String safe = safeMessage(technical, cause);
        report(context, kind, safe, cause);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_playtalk_error, null, false);
        TextView titleView = view.findViewById(R.id.playtalk_error_title);
        TextView messageView = view.findViewById(R.id.playtalk_error_message);
        TextView statusView = view.findViewById(R.id.playtalk_error_status);
        View manualBlock = view.findViewById(R.id.playtalk_error_manual_block);
        View urgentBlock = view.findViewById(R.id.playtalk_error_urgent_block);
        Button downloadButton = view.findViewById(R.id.playtalk_error_download);
        Button retryButton = view.findViewById(R.id.playtalk_error_retry_upload);

        // A titleRes of 0 keeps whatever title the layout defines.
        if (titleRes != 0) titleView.setText(titleRes);
        if (bodyText != null && !bodyText.isEmpty()) {
            messageView.setText(bodyText);
        } else if (bodyRes != 0) {
            messageView.setText(bodyRes);
        } else {
            messageView.setText(R.string.playtalk_error_kid_body_generic);
        }

        // The theme wraps only the builder's context; the content view above was inflated from the
        // caller's context.
        ContextThemeWrapper dialogContext = new ContextThemeWrapper(
                context, R.style.PlayTalkErrorDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext)
                .setView(view)
                .setPositiveButton(R.string.playtalk_error_kid_ok, (dialogInterface, which) ->
                        dialogInterface.dismiss());
        if (showRestart) {
            // Restart starts LauncherActivity and finishes the current activity; the button click
            // also dismisses the dialog, so onDismiss runs as well.
            builder.setNegativeButton(R.string.global_restart, (dialogInterface, which) -> {
                context.startActivity(new Intent(context, LauncherActivity.class));
                if (context instanceof Activity) ((Activity) context).finish();
            });
        }
        // Not cancelable, so back presses and outside touches do not close it and dismissal comes
        // from a button.
        builder.setCancelable(false);

        downloadButton.setOnClickListener(v ->
                ErrorReportExporter.shareOrSave(context, kind, safe, cause));
        // manual = true means the one-hour duplicate window does not skip this upload.
        retryButton.setOnClickListener(v -> ErrorReportUploader.uploadForUi(
                context,
                kind,
                safe,
                true,
                status -> applyUploadStatus(context, statusView, manualBlock, urgentBlock, status)));

        AlertDialog dialog = builder.create();
        // onDismiss is optional; it runs after OK, after Restart or after any programmatic
        // dismiss.
        dialog.setOnDismissListener(dialogInterface -> {
            if (onDismiss != null) onDismiss.run();
        });
        dialog.setOnShowListener(dialogInterface -> {
            Window window = dialog.getWindow();
            if (window != null) {
                // Width is 92% of the display width; 1080 px gives (int) 993.6 = 993.
                window.setLayout(
                        (int) (context.getResources().getDisplayMetrics().widthPixels * 0.92f),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // The automatic upload starts only once the dialog is showing, when the setting allows
            // it, and it is subject to the duplicate window.
            if (!isAutoUploadEnabled()) return;
            ErrorReportUploader.uploadForUi(
                    context,
                    kind,
                    safe,
                    false,
                    status -> applyUploadStatus(context, statusView, manualBlock, urgentBlock, status));
        });

        // show is posted rather than called directly, so the dialog returned here may not be
        // visible yet.
        Runnable run = dialog::show;
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(run);
        } else {
            Tools.runOnUiThread(run);
        }
        return dialog;
    }

    /**
     * Blocks the calling thread until the dialog is dismissed or ON_DESTROY arrives, then returns
     * whether ON_DESTROY was seen; an already destroyed lifecycle returns true at once.
     */
    public static boolean haltOnChildErrorDialog(Lifecycle lifecycle,
                                                 Context context,
                                                 int bodyRes,
                                                 @NonNull String kind,
                                                 @NonNull String technical)
            throws InterruptedException {
        if (lifecycle.getCurrentState().equals(Lifecycle.State.DESTROYED)) return true;
        Object waitLock = new Object();
        AtomicBoolean lifecycleEnded = new AtomicBoolean(false);
        AtomicBoolean dialogDismissed = new AtomicBoolean(false);
        // A one-element array lets the observer created inside the UI-thread lambda be read later
        // by the dismiss callback.
        LifecycleEventObserver[] observers = new LifecycleEventObserver[1];
        Runnable runnable = () -> {
            observers[0] = (lifecycleOwner, event) -> {
                if (!event.equals(Lifecycle.Event.ON_DESTROY)) return;
                lifecycleEnded.set(true);
                // Wakes the waiter only if the dialog has not already done so.
                if (lifecycleOwner.getLifecycle().getCurrentState().equals(Lifecycle.State.DESTROYED)
                        && !dialogDismissed.get()) {
                    synchronized (waitLock) {
                        waitLock.notifyAll();
                    }
                }
            };
            lifecycle.addObserver(observers[0]);
            presentErrorDialog(context, 0, bodyRes, null, kind, technical, null, () -> {
                LifecycleEventObserver observer = observers[0];
                if (observer != null) lifecycle.removeObserver(observer);
                // getAndSet makes the wake-up happen at most once, even if dismiss is delivered
                // more than once.
                if (!dialogDismissed.getAndSet(true)) {
                    synchronized (waitLock) {
                        waitLock.notifyAll();
                    }
                }
            }, false);
        };
        // The lock is taken before posting, and wait releases it, so a notify from the UI thread
        // cannot run before this thread is waiting; posting outside the lock could lose the
        // wake-up.
        synchronized (waitLock) {
            Tools.runOnUiThread(runnable);
            waitLock.wait();
        }
        return lifecycleEnded.get();
    }

    /**
     * Only SENDING and SUCCESS hide the manual and urgent blocks; every failure text, network and
     * rate-limit ones included, shows both. The status line becomes visible on the first callback.
     */
    private static void applyUploadStatus(Context context,
                                          TextView statusView,
                                          View manualBlock,
                                          View urgentBlock,
                                          String status) {
        ErrorReportUploader.UploadUiOutcome outcome =
                ErrorReportUploader.classifyUserMessage(context, status);
        statusView.setVisibility(View.VISIBLE);
        if (outcome == ErrorReportUploader.UploadUiOutcome.SENDING) {
            statusView.setText(R.string.playtalk_error_kid_sending);
            manualBlock.setVisibility(View.GONE);
            urgentBlock.setVisibility(View.GONE);
            return;
        }
        if (outcome == ErrorReportUploader.UploadUiOutcome.SUCCESS) {
            statusView.setText(R.string.playtalk_error_kid_report_sent);
            manualBlock.setVisibility(View.GONE);
            urgentBlock.setVisibility(View.GONE);
            return;
        }
        statusView.setText(R.string.playtalk_error_kid_report_failed);
        manualBlock.setVisibility(View.VISIBLE);
        urgentBlock.setVisibility(View.VISIBLE);
    }
}
