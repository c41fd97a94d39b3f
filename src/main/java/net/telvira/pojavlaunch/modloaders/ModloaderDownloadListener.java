/*
 * Outcome callbacks of FabriclikeDownloadTask, called on the thread running the task.
 */
package net.telvira.pojavlaunch.modloaders;

import java.io.File;

public interface ModloaderDownloadListener {
    void onDownloadFinished(File downloadedFile);
    void onDataNotAvailable();
    void onDownloadError(Exception e);
}
