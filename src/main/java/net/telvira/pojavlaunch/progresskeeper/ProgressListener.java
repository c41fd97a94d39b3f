/*
 * Receives the ProgressKeeper events of a key on the UI thread.
 */
package net.telvira.pojavlaunch.progresskeeper;

public interface ProgressListener {
    void onProgressStarted();
    void onProgressUpdated(int progress, int resid, Object... message);
    void onProgressEnded();
}
