/*
 * Tracks which keys have progress in flight and relays submits and clears to that key's listeners
 * through the UI thread handler. The first submit after an idle period adds a started event, and a
 * clear sends an ended event only when it follows a submit.
 */
package net.telvira.pojavlaunch.progresskeeper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.telvira.pojavlaunch.Tools;

/** Progress by key; listeners are called on the UI thread. */
public final class ProgressKeeper {
    private static final Map<String, List<ProgressListener>> LISTENERS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> ACTIVE = new ConcurrentHashMap<>();

    private ProgressKeeper() {}

    /** The first update after an idle period first tells listeners that progress started. */
    public static synchronized void submitProgress(String key, int progress, int resid,
                                                   Object... message) {
        // Synchronized with clearProgress so this flag and the posted runnables keep call order:
        // submit, submit, clear, submit gives started, updated, updated, ended, started, updated.
        boolean started = ACTIVE.put(key, Boolean.TRUE) == null;
        Tools.runOnUiThread(() -> {
            for (ProgressListener listener : listeners(key)) {
                if (started) listener.onProgressStarted();
                listener.onProgressUpdated(progress, resid, message);
            }
        });
    }

    public static synchronized void clearProgress(String key) {
        if (ACTIVE.remove(key) == null) return;
        Tools.runOnUiThread(() -> {
            for (ProgressListener listener : listeners(key)) listener.onProgressEnded();
        });
    }

    public static void addListener(String key, ProgressListener listener) {
        listeners(key).add(listener);
    }

    public static void removeListener(String key, ProgressListener listener) {
        listeners(key).remove(listener);
    }

    private static List<ProgressListener> listeners(String key) {
        // The list is looked up when each runnable runs, so a listener added in between still
        // hears the event.
        return LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
    }
}
