/*
 * Runs the one-off preparation and download of the Fabric profile on the shared executor and tells
 * waiting screens when it ends. start and whenReady move the static state from IDLE or FAILED to
 * RUNNING and hand a weak reference to the activity to runPrefetch. runPrefetch loads server
 * config and bootstraps, skips the download when the profile is installed, waits for the version
 * list and blocks on MinecraftDownloader. complete records DONE or FAILED and posts the queued
 * callbacks through Tools.runOnUiThread. sState and sWaiters are only touched while holding the
 * class monitor.
 */
package net.telvira.pojavlaunch;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.tasks.AsyncMinecraftDownloader;
import net.telvira.pojavlaunch.tasks.MinecraftDownloader;

/** Prepares and downloads the Fabric 1.21.11 profile in the background ahead of launch. */
public final class PlayTalkPrefetch {
    private static final String TAG = "PlayTalkPrefetch";

    /**
     * A pair of callbacks waiting for the run to finish; either may be null, and only the one
     * matching the outcome is posted.
     */
    private static final class Waiter {
        final Runnable onReady;
        final Runnable onFailed;

        Waiter(Runnable onReady, Runnable onFailed) {
            this.onReady = onReady;
            this.onFailed = onFailed;
        }
    }

    /**
     * IDLE to RUNNING to DONE or FAILED. DONE lasts until the game cache is cleared, which makes
     * it IDLE again; FAILED lets a later start run again.
     */
    private enum State {
        IDLE,
        RUNNING,
        DONE,
        FAILED
    }

    private static State sState = State.IDLE;
    private static final List<Waiter> sWaiters = new ArrayList<>();

    private PlayTalkPrefetch() {}

    public static synchronized boolean isInProgress() {
        return sState == State.RUNNING;
    }

    public static synchronized boolean isDone() {
        return sState == State.DONE;
    }

    /** The downloaded files are gone, so the next start prepares and downloads again. */
    public static synchronized void forgetDone() {
        if (sState == State.DONE) sState = State.IDLE;
    }

    /** Start background download unless already complete or running. */
    public static void start(Activity activity) {
        synchronized (PlayTalkPrefetch.class) {
            // The check and the switch to RUNNING happen under one lock, so concurrent calls
            // launch at most one run; FAILED is let through so a retry starts fresh.
            if (sState == State.RUNNING || sState == State.DONE) return;
            sState = State.RUNNING;
        }
        // Only a weak reference crosses to the worker, so a closed launcher can be collected, and
        // the run then fails at its next check instead of holding the activity.
        WeakReference<Activity> ref = new WeakReference<>(activity);
        PojavApplication.sExecutorService.execute(() -> runPrefetch(ref));
    }

    /** Runs onReady once warm-up has finished (or onFailed if it fails), starting it if needed. */
    public static void whenReady(Activity activity, Runnable onReady, Runnable onFailed) {
        boolean needsStart;
        synchronized (PlayTalkPrefetch.class) {
            // A finished run posts onReady at once without queueing; onFailed is never used in
            // this branch.
            if (sState == State.DONE) {
                Tools.runOnUiThread(onReady);
                return;
            }
            sWaiters.add(new Waiter(onReady, onFailed));
            // A waiter added while RUNNING just waits for that run; in IDLE or FAILED it also
            // starts one.
            needsStart = sState != State.RUNNING;
        }
        if (needsStart) {
            start(activity);
            // Rechecks under the lock and, if the state is already DONE, posts onReady for any
            // waiter still queued.
            synchronized (PlayTalkPrefetch.class) {
                if (sState == State.DONE) {
                    flushWaiters(true);
                }
            }
        }
    }

    private static void runPrefetch(WeakReference<Activity> ref) {
        long startedMs = System.currentTimeMillis();
        try {
            Activity act = ref.get();
            // The activity is checked before the work and again before the download, which needs a
            // live activity; either failure ends in complete(false).
            if (act == null || act.isFinishing()) {
                throw new IllegalStateException("Launcher closed before prefetch");
            }
            PlayTalkServerConfig.ensureLoaded();

            long phaseStartedMs = System.currentTimeMillis();
            PlayTalkBootstrap.ensureReady(act.getApplicationContext());
            Log.i(TAG, "Prefetch phase ensureReady took " + (System.currentTimeMillis() - phaseStartedMs) + "ms");

            // An installed profile ends the run as DONE without waiting for the version list or
            // downloading.
            if (PlayTalkBootstrap.isMinecraftInstalled(PlayTalkConfig.FABRIC_VERSION_ID)) {
                Log.i(TAG, "Already installed; profile ready");
                complete(true);
                return;
            }

            phaseStartedMs = System.currentTimeMillis();
            waitForVersionList();
            Log.i(TAG, "Prefetch phase waitForVersionList took " + (System.currentTimeMillis() - phaseStartedMs) + "ms");

            act = ref.get();
            if (act == null || act.isFinishing()) {
                throw new IllegalStateException("Launcher closed before download");
            }

            // Each downloader callback counts the latch down once; the failure is stored before
            // countDown, so it is visible after await returns, and a Throwable that is not an
            // Exception is wrapped.
            CountDownLatch latch = new CountDownLatch(1);
            AtomicReference<Exception> failure = new AtomicReference<>();
            MinecraftDownloader downloader = new MinecraftDownloader();
            downloader.start(
                    act,
                    null,
                    PlayTalkConfig.FABRIC_VERSION_ID,
                    new AsyncMinecraftDownloader.DoneListener() {
                        @Override
                        public void onDownloadDone() {
                            latch.countDown();
                        }

                        @Override
                        public void onDownloadFailed(Throwable th) {
                            failure.set(th instanceof Exception ? (Exception) th : new Exception(th));
                            latch.countDown();
                        }
                    });

            // The worker blocks for at most 30 minutes; a timeout, an interrupt during await or a
            // reported failure all reach the catch below and mark the run FAILED.
            if (!latch.await(30, TimeUnit.MINUTES)) {
                throw new Exception("Minecraft download timed out");
            }
            if (failure.get() != null) {
                throw failure.get();
            }
            Log.i(TAG, "Prefetch complete in " + (System.currentTimeMillis() - startedMs) + "ms");
            complete(true);
        } catch (Exception e) {
            Log.e(TAG, "Prefetch failed after " + (System.currentTimeMillis() - startedMs) + "ms", e);
            complete(false);
        }
    }

    private static void waitForVersionList() {
        // Fetched by the run that needs it, so a run after a failed fetch tries again.
        if (ExtraCore.getValue("release_table") == null) LauncherActivity.fetchVersionList();
        // Polls at most 60 times at 250 ms, about 15 seconds; an interrupt restores the flag and
        // returns early, and running out only logs, so the download goes ahead either way.
        for (int i = 0; i < 60; i++) {
            if (ExtraCore.getValue("release_table") != null) return;
            try {
                Thread.sleep(250);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        Log.w(TAG, "Version list not ready; download will use local Fabric JSON only");
    }

    private static void complete(boolean success) {
        synchronized (PlayTalkPrefetch.class) {
            // Setting the state and draining the waiters in one locked block means a concurrent
            // whenReady is either queued before the flush or sees the new state afterwards.
            sState = success ? State.DONE : State.FAILED;
            flushWaiters(success);
        }
    }

    private static void flushWaiters(boolean success) {
        // The list is copied and cleared before posting, so each callback is posted once; callers
        // must hold the class lock.
        List<Waiter> copy = new ArrayList<>(sWaiters);
        sWaiters.clear();
        for (Waiter w : copy) {
            Runnable r = success ? w.onReady : w.onFailed;
            if (r != null) Tools.runOnUiThread(r);
        }
    }
}
