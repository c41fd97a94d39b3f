/*
 * Runs on whatever thread executes it: fetches a loader's profile JSON and writes it under the
 * version folder that FabriclikeUtils names. The listener is then told the written file, that no
 * data exists, or the error.
 */
package net.telvira.pojavlaunch.modloaders;

import java.io.File;
import java.io.FileNotFoundException;

import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.utils.DownloadUtils;

/** Installs a loader's version JSON into versions/&lt;id&gt;/&lt;id&gt;.json. */
public class FabriclikeDownloadTask implements Runnable {
    private final ModloaderDownloadListener mListener;
    private final FabriclikeUtils mUtils;
    private final String mGameVersion;
    private final String mLoaderVersion;

    public FabriclikeDownloadTask(ModloaderDownloadListener listener, FabriclikeUtils utils,
                                  String gameVersion, String loaderVersion, boolean createProfile) {
        mListener = listener;
        mUtils = utils;
        mGameVersion = gameVersion;
        mLoaderVersion = loaderVersion;
    }

    @Override
    public void run() {
        try {
            String json = DownloadUtils.downloadString(mUtils.profileUrl(mGameVersion, mLoaderVersion));
            // A blank body counts as no data for this pair of versions, and nothing is written.
            if (json.trim().isEmpty()) {
                mListener.onDataNotAvailable();
                return;
            }
            String id = mUtils.versionId(mGameVersion, mLoaderVersion);
            // For example versions/fabric-loader-0.19.5-1.21.11/fabric-loader-0.19.5-1.21.11.json;
            // Tools.write creates the folder.
            File versionFile = new File(Tools.DIR_HOME_VERSION, id + File.separator + id + ".json");
            Tools.write(versionFile.getAbsolutePath(), json);
            mListener.onDownloadFinished(versionFile);
        } catch (FileNotFoundException e) {
            // A FileNotFoundException from either the download or the write is reported as no data
            // rather than as an error.
            mListener.onDataNotAvailable();
        } catch (Exception e) {
            mListener.onDownloadError(e);
        }
    }
}
