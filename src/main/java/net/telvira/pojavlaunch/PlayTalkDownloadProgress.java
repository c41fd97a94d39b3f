/*
 * Bridges ProgressKeeper events for the DOWNLOAD_MINECRAFT task to a Callback. bind registers the
 * listener and unbind removes it. A start event reports 0 percent with the preparing text, an
 * update reports the given percent with a message built by formatProgress, and an end event
 * reports idle. formatProgress maps known resource ids and their argument arrays to PlayTalk
 * strings, passes any other id through, and uses a prefetching text when the id is -1.
 */
package net.telvira.pojavlaunch;

import android.content.Context;

import com.kdt.mcgui.ProgressLayout;

import net.telvira.pojavlaunch.progresskeeper.ProgressKeeper;
import net.telvira.pojavlaunch.progresskeeper.ProgressListener;

/** Listens to Minecraft download progress and reports it to a callback as readable messages. */
public final class PlayTalkDownloadProgress {
    public interface Callback {
        void onDownloadProgress(int percent, CharSequence message);
        void onDownloadIdle();
    }

    private final Context mContext;
    /**
     * Can be replaced or set to null at any time. Every listener method checks it for null, so
     * events that arrive while no callback is set are dropped.
     */
    private Callback mCallback;
    /**
     * Makes bind and unbind idempotent, so the listener is never registered twice and never
     * removed when it was not added.
     */
    private boolean mBound;

    private final ProgressListener mListener = new ProgressListener() {
        @Override
        public void onProgressStarted() {
            if (mCallback != null) {
                mCallback.onDownloadProgress(0, formatProgress(mContext, R.string.playtalk_dl_preparing));
            }
        }

        @Override
        public void onProgressUpdated(int progress, int resid, Object... message) {
            if (mCallback != null) {
                mCallback.onDownloadProgress(progress, formatProgress(mContext, resid, message));
            }
        }

        @Override
        public void onProgressEnded() {
            if (mCallback != null) {
                mCallback.onDownloadIdle();
            }
        }
    };

    public PlayTalkDownloadProgress(Context context) {
        // Only the application context is kept, so an Activity passed in is not held by the
        // listener.
        mContext = context.getApplicationContext();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void bind() {
        if (mBound) return;
        mBound = true;
        ProgressKeeper.addListener(ProgressLayout.DOWNLOAD_MINECRAFT, mListener);
    }

    public void unbind() {
        if (!mBound) return;
        mBound = false;
        ProgressKeeper.removeListener(ProgressLayout.DOWNLOAD_MINECRAFT, mListener);
    }

    static CharSequence formatProgress(Context context, int resid, Object... message) {
        if (resid == R.string.newdl_downloading_game_files_size && message.length >= 3) {
            return context.getString(R.string.playtalk_dl_progress,
                    toDouble(message[0]), toDouble(message[1]), toDouble(message[2]));
        }
        if (resid == R.string.newdl_downloading_game_files && message.length >= 3) {
            return context.getString(R.string.playtalk_dl_progress_files,
                    toLong(message[0]), toLong(message[1]), toDouble(message[2]));
        }
        if (resid == R.string.newdl_downloading_metadata && message.length >= 1) {
            return context.getString(R.string.playtalk_dl_metadata, String.valueOf(message[0]));
        }
        if (resid == R.string.newdl_starting) {
            return context.getString(R.string.playtalk_dl_preparing);
        }
        if (resid == R.string.playtalk_dl_scheduling) {
            // message[0] is a string resource id used as the type label. If it is missing or not a
            // Number, the label is empty. For example, (typeRes, 120, 45.3) gives the scheduled
            // text with 120 and 45.3, while (typeRes, 0, 0.0) gives the plain scheduling text.
            if (message.length == 0) return context.getString(R.string.playtalk_dl_scheduling, "");
            int typeRes = message[0] instanceof Number ? ((Number) message[0]).intValue() : -1;
            String typeLabel = typeRes != -1 ? context.getString(typeRes) : "";
            long files = message.length >= 2 ? toLong(message[1]) : 0L;
            double sizeMb = message.length >= 3 ? toDouble(message[2]) : 0.0;
            if (files > 0 || sizeMb > 0) {
                return context.getString(R.string.playtalk_dl_scheduled, typeLabel, files, sizeMb);
            }
            return context.getString(R.string.playtalk_dl_scheduling, typeLabel);
        }
        if (resid != -1) {
            // Any other id is formatted with the raw argument array as its format arguments.
            return message.length > 0
                    ? context.getString(resid, message)
                    : context.getString(resid);
        }
        // Reached only when resid is -1, meaning the event named no resource.
        return context.getString(R.string.playtalk_prefetching);
    }

    private static double toDouble(Object value) {
        // null and non-Number values both give 0.0. toLong below follows the same rule with 0L.
        return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
    }

    private static long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
