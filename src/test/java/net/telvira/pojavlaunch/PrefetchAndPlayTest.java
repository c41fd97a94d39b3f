/*
 * Robolectric end-to-end tests of background prefetch and the Play button against local stub
 * servers. Each test resets the process and starts the stubs, and some tests stop or replace them
 * on purpose, which is why the tracked stubs are served again after every test. The tests cover a
 * full prefetch and what it installs, a failed prefetch that Play recovers from, the offline
 * content receipt, the session files written by Play, and a corrupted download that is thrown
 * away.
 */
package net.telvira.pojavlaunch;

import static net.telvira.pojavlaunch.AppHarness.click;
import static net.telvira.pojavlaunch.AppHarness.idleUntil;
import static net.telvira.pojavlaunch.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PrefetchAndPlayTest {
    /**
     * The version id that both the prefetch and Play are expected to install and launch.
     */
    private static final String FABRIC = "fabric-loader-0.19.5-1.21.11";

    @Before
    public void freshProcess() throws Exception {
        AppHarness.resetProcessState();
        AppHarness.startStubs();
    }

    @After
    public void stubsBackUp() {
        AppHarness.serveTrackedStubs();
    }

    @Test
    public void prefetchInstallsEverythingShowsProgressThenEnablesPlay() {
        // The activity is built directly instead of through AppHarness.start, so this test itself
        // runs the main looper while the prefetch is under way.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View play = activity.findViewById(R.id.play_button);
        assertFalse(play.isEnabled());
        Set<String> shown = new LinkedHashSet<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 60_000;
        // Each main-looper task runs on its own so every progress text can be sampled, with a
        // 60-second limit and a yield that lets the background threads move on.
        while (!PlayTalkPrefetch.isDone() && System.currentTimeMillis() < end) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                ProgressBar bar = activity.findViewById(R.id.playtalk_prefetch_bar);
                if (bar.getVisibility() == View.VISIBLE && !bar.isIndeterminate()) {
                    // Digits are replaced by "#" so each message form is recorded once, and the
                    // LinkedHashSet keeps them in the order they appeared.
                    shown.add(text(activity, R.id.playtalk_prefetch_status).replaceAll("[0-9.]+", "#"));
                }
            }
            Thread.yield();
        }
        // Play only becomes enabled after the prefetch finishes.
        idleUntil(play::isEnabled, 5_000);
        assertTrue(shown.toString(), shown.contains("Downloading PlayTalk content… #%"));
        assertTrue(shown.toString(), shown.contains("Downloading game: # / # MB (# MB/s)"));
        assertEquals(View.GONE, activity.findViewById(R.id.playtalk_launch_progress).getVisibility());

        File game = new File(Tools.DIR_GAME_NEW);
        LauncherProfiles.load();
        // The current profile must point at the Fabric version, with its JSON, the bundled mods,
        // the configs, the content receipt, the version list and the libraries all in place.
        assertEquals(FABRIC, LauncherProfiles.mainProfileJson.profiles
                .get(LauncherPreferences.DEFAULT_PREF.getString("currentProfile", "")).lastVersionId);
        assertTrue(new File(Tools.DIR_HOME_VERSION, FABRIC + "/" + FABRIC + ".json").isFile());
        assertTrue(new File(game, "mods/fabric-api-0.141.6+1.21.11.jar").isFile());
        assertTrue(new File(game, "mods/RoughlyEnoughItems-21.11.816-fabric.jar").isFile());
        assertFalse(new File(game, "mods/logical_zoom-0.0.34.jar").exists());
        assertTrue(new File(game, "options.txt").isFile());
        assertTrue(new File(game, "config/voicechat/voicechat-client.properties").isFile());
        assertTrue(new File(PlayTalkPayloads.root(activity), "receipt.json").isFile());
        assertTrue(ExtraCore.getValue("release_table") instanceof JMinecraftVersionList);
        assertTrue(new File(Tools.DIR_HOME_LIBRARY, "com/mojang/brigadier/1.3.10/brigadier-1.3.10.jar").isFile());
        assertTrue(PlayTalkBootstrap.isMinecraftInstalled(FABRIC));
    }

    @Test
    public void prefetchFailsWithStandInsDownAndNoReceiptThenPlayPreparesAndStartsTheGame() {
        // With the stubs down the prefetch fails, but Play is still enabled so the user can retry.
        StubServers.stop();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idleUntil(() -> !PlayTalkPrefetch.isInProgress(), 30_000);
        idleUntil(() -> activity.findViewById(R.id.play_button).isEnabled(), 5_000);
        assertFalse(PlayTalkPrefetch.isDone());
        assertEquals(activity.getString(R.string.playtalk_prepare_failed),
                text(activity, R.id.playtalk_prefetch_status));

        // With the stubs back, Play prepares everything itself and starts the game.
        AppHarness.startStubs();
        AppHarness.signIn(activity);
        click(activity, R.id.play_button);
        AppHarness.awaitGameStart(activity, 60_000);
    }

    @Test
    public void contentReceiptLetsSyncPassOfflineUntilAFileChanges() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The first, online sync leaves a receipt, and the second sync passes offline against that
        // receipt.
        PlayTalkContentSync.ensure(app);
        StubServers.stop();
        PlayTalkContentSync.ensure(app);

        // Changing one synced file breaks the receipt, so an offline sync must throw an
        // IOException.
        Tools.write(PlayTalkPayloads.file(app, "playtalk_mods/logical_zoom-0.0.34.jar").getPath(), "changed");
        try {
            PlayTalkContentSync.ensure(app);
            throw new AssertionError("A changed file must not pass the receipt");
        } catch (java.io.IOException expected) {
            // The stand-ins are down and the receipt no longer matches.
        }
    }

    @Test
    public void playWritesSessionFilesAndStartsTheGameHostWithProfileAndAccount() throws Exception {
        LauncherActivity activity = AppHarness.start(null).get();
        AppHarness.signIn(activity);
        click(activity, R.id.play_button);
        // The launch intent carries the Fabric version and the signed-in account, and the session,
        // phone and server files record the same details.
        Intent started = AppHarness.awaitGameStart(activity, 10_000);
        assertEquals(FABRIC, started.getStringExtra(MainActivity.INTENT_MINECRAFT_VERSION));
        assertEquals("sara_a", started.getStringExtra(MainActivity.INTENT_ACCOUNT));
        File game = new File(Tools.DIR_GAME_NEW);
        assertTrue(Tools.read(new File(game, "playtalk_session.json").getPath()).contains("\"username\": \"sara_a\""));
        assertTrue(Tools.read(new File(game, "playtalk_phone.json").getPath()).contains(AppHarness.PHONE));
        assertTrue(Tools.read(new File(game, "playtalk_server.json").getPath()).contains("play.playtalk.example"));
    }

    @Test
    public void aCorruptedGameFileIsNotKeptAndTheNextStartDownloadsItAgain() throws Exception {
        File stubs = AppHarness.serveStubsCopy();
        File cache = new File(stubs, "www/cache.downloads.example/cache/v1");
        File profile = new File(cache, "meta.fabricmc.net/v2/versions/loader/1.21.11/0.19.5/profile/json");
        File served = new File(cache, "maven.fabricmc.net/net/fabricmc/fabric-loader/0.19.5/fabric-loader-0.19.5.jar");
        // The real jar's SHA-1 is written into the served Fabric profile so the downloader can
        // check the loader library.
        String sha1 = PlayTalkHashes.hex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(served.toPath())));
        String loader = "\"name\": \"net.fabricmc:fabric-loader:0.19.5\",";
        Tools.write(profile.getPath(), Tools.read(profile.getPath()).replace(loader, loader + "\"sha1\": \"" + sha1 + "\","));
        byte[] good = Files.readAllBytes(served.toPath());
        // The served jar is then corrupted while its good bytes are kept for later.
        Tools.write(served.getPath(), "corrupted");
        File installed = new File(Tools.DIR_HOME_LIBRARY, "net/fabricmc/fabric-loader/0.19.5/fabric-loader-0.19.5.jar");

        LauncherActivity failed = AppHarness.start(null).get();
        shadowOf(Looper.getMainLooper()).idle();
        // The hash mismatch fails the prefetch, and the bad file must not be left in the library
        // folder.
        assertEquals(failed.getString(R.string.playtalk_prepare_failed), text(failed, R.id.playtalk_prefetch_status));
        assertFalse(installed.exists());

        // With the good bytes served again, the next start must finish the prefetch and install
        // the loader jar.
        Files.write(served.toPath(), good);
        AppHarness.start(null);
        assertTrue(PlayTalkPrefetch.isDone());
        assertTrue(installed.isFile());
    }
}
