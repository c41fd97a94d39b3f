/*
 * Sets up launcher folders and preferences at process start and installs a last-chance crash
 * handler; sExecutorService is the shared pool that background downloads run on.
 */
package net.telvira.pojavlaunch;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.telvira.pojavlaunch.prefs.LauncherPreferences;

public class PojavApplication extends Application {
    private static final String TAG = "PojavApplication";
    public static final ExecutorService sExecutorService = Executors.newCachedThreadPool();

    /**
     * Sets up the launcher folders and preferences. An uncaught exception is written to
     * latestcrash.txt, where error reports read it, and shown by FatalErrorActivity.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Tools.initContextConstants(this);
        LauncherPreferences.loadPreferences(this);
        // Installed after initContextConstants because it needs DIR_GAME_HOME. A failed crash
        // write is only logged, so the error screen still shows before the process is killed.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            File crashFile = new File(Tools.DIR_GAME_HOME, "latestcrash.txt");
            try {
                Tools.write(crashFile.getAbsolutePath(), Tools.printToString(throwable));
            } catch (Throwable e) {
                Log.e(TAG, "Could not write " + crashFile, e);
            }
            FatalErrorActivity.showError(this, crashFile.getAbsolutePath(), true, throwable);
            Tools.fullyExit();
        });
    }
}
