/*
 * Robolectric tests of the bundled mod installation and of the download progress text. The mods
 * test runs the bootstrap against the stub servers twice, before and after changing toggles, and
 * checks which jars are in the mods folder. The progress test formats each message type with fixed
 * numbers.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModsAndProgressTest {
    private static final Context APP = RuntimeEnvironment.getApplication();

    @Test
    public void bundledModsFollowTheTogglesAndKeepUserMods() throws Exception {
        // ensureReady downloads from the stub servers, so they must be running first.
        AppHarness.startStubs();
        File mods = new File(Tools.DIR_GAME_NEW, "mods");
        PlayTalkBootstrap.ensureReady(APP);
        assertTrue(new File(mods, "sodium-fabric-0.8.14+mc1.21.11.jar").isFile());
        // Logical Zoom is off by default, so the first run must not install it.
        assertFalse(new File(mods, "logical_zoom-0.0.34.jar").exists());

        // A user-added jar and an outdated Lithium build go in before the second run, to test
        // which files it keeps and which it removes.
        Tools.write(new File(mods, "my-own-mod-1.0.jar").getPath(), "mine");
        Tools.write(new File(mods, "lithium-fabric-0.20.0+mc1.21.10.jar").getPath(), "old");
        PlayTalkOptionalMods.setEnabled("logicalzoom", true);
        PlayTalkOptionalMods.setEnabled("sodium-extra", true);
        // Turning Sodium off while Sodium Extra is on checks that a mod is skipped when its
        // dependency is missing.
        PlayTalkOptionalMods.setEnabled("sodium", false);
        PlayTalkBootstrap.ensureReady(APP);
        assertTrue(new File(mods, "logical_zoom-0.0.34.jar").isFile());
        assertFalse(new File(mods, "sodium-fabric-0.8.14+mc1.21.11.jar").exists());
        assertFalse("needs sodium", new File(mods, "sodium-extra-fabric-0.9.4+mc1.21.11.jar").exists());
        assertTrue(new File(mods, "my-own-mod-1.0.jar").isFile());
        // Outdated bundled jars are removed, while jars the launcher does not recognize stay.
        assertFalse(new File(mods, "lithium-fabric-0.20.0+mc1.21.10.jar").exists());
        // The second run saves the current install signature, which later runs compare to decide
        // whether to reinstall.
        assertEquals(PlayTalkOptionalMods.installSignature(),
                Tools.read(new File(Tools.DIR_GAME_NEW, "playtalk_mods_version").getPath()));
    }

    @Test
    public void downloaderProgressBecomesReadableText() {
        // Game file progress shows done and total counts plus speed: 3, 9 and 0.5 give "3 / 9
        // files (0.5 MB/s)".
        assertEquals("Downloading game: 3 / 9 files (0.5 MB/s)", PlayTalkDownloadProgress.formatProgress(
                APP, R.string.newdl_downloading_game_files, 3, 9L, 0.5).toString());
        assertEquals("Downloading game info for 1.21.11…", PlayTalkDownloadProgress.formatProgress(
                APP, R.string.newdl_downloading_metadata, "1.21.11").toString());
        // Scheduling with a count and a size names the section being planned, while a count of 0
        // gives the shorter "Planning download" text.
        assertEquals("Planned Mods: 2 files, 1.0 MB", PlayTalkDownloadProgress.formatProgress(
                APP, R.string.playtalk_dl_scheduling, R.string.playtalk_settings_mods, 2, 1.0).toString());
        assertEquals("Planning download: Mods", PlayTalkDownloadProgress.formatProgress(
                APP, R.string.playtalk_dl_scheduling, R.string.playtalk_settings_mods, 0).toString());
        // A negative value gives the plain prefetching message.
        assertEquals(APP.getString(R.string.playtalk_prefetching),
                PlayTalkDownloadProgress.formatProgress(APP, -1).toString());
    }
}
