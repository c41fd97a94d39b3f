/*
 * Holds only DoneListener, which MinecraftDownloader calls from its worker thread with the
 * outcome.
 */
package net.telvira.pojavlaunch.tasks;

/** Callbacks of a Minecraft download. */
public final class AsyncMinecraftDownloader {
    private AsyncMinecraftDownloader() {}

    public interface DoneListener {
        void onDownloadDone();
        void onDownloadFailed(Throwable throwable);
    }
}
