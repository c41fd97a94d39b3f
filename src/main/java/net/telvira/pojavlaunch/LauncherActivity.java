/*
 * Shows the main menu fragment and forwards auth codes from incoming deep links to it. Each
 * "launch_game" value set in ExtraCore starts MainActivity with the current profile's version and
 * the current account. fetchVersionList separately loads Mojang's version manifest in the
 * background and publishes it as "release_table", where the game downloader looks up versions that
 * are not installed.
 */
package net.telvira.pojavlaunch;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.fragments.MainMenuFragment;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.utils.DownloadUtils;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/** Hosts the home screen, takes auth deep links and starts the game when asked. */
public class LauncherActivity extends AppCompatActivity {
    private static final String TAG = "LauncherActivity";
    private static final String VERSION_MANIFEST_URL =
            "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";

    /**
     * Runs on the thread that sets "launch_game", since ExtraCore calls listeners synchronously;
     * the value itself is ignored.
     */
    private final ExtraCore.ExtraListener mLaunchGameListener = (key, value) -> launchGame();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlayTalkDeepLink.captureFromIntent(getIntent());
        // On recreation the fragment manager restores the existing fragment, so adding one here
        // would stack a second menu.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MainMenuFragment(), MainMenuFragment.TAG)
                    .commit();
        }
        ExtraCore.addExtraListener("launch_game", mLaunchGameListener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this link rather than the
        // one that first started the activity.
        setIntent(intent);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MainMenuFragment.TAG);
        // With no menu fragment under its tag, the auth code is dropped.
        if (fragment instanceof MainMenuFragment) {
            ((MainMenuFragment) fragment).handleLauncherAuthCode(PlayTalkDeepLink.extractAuthCode(intent));
        }
    }

    @Override
    protected void onDestroy() {
        // Removed here because the static listener list would otherwise keep this destroyed
        // activity and still launch from it.
        ExtraCore.removeExtraListener("launch_game", mLaunchGameListener);
        super.onDestroy();
    }

    /** Puts Mojang's version list into ExtraCore "release_table" for the downloader. */
    static void fetchVersionList() {
        PojavApplication.sExecutorService.execute(() -> {
            try {
                ExtraCore.setValue("release_table", Tools.GLOBAL_GSON.fromJson(
                        DownloadUtils.downloadString(VERSION_MANIFEST_URL), JMinecraftVersionList.class));
            } catch (Exception e) {
                // A failure is only logged; "release_table" keeps whatever it held before,
                // possibly nothing.
                Log.w(TAG, "Could not fetch the version list", e);
            }
        });
    }

    /** Starts the game with the current profile's version and the current account. */
    private void launchGame() {
        LauncherProfiles.load();
        // Profiles are reloaded first so that edits made elsewhere are seen. An unknown or unset
        // "currentProfile" gives a null profile, and the version extra is then null.
        MinecraftProfile profile = LauncherProfiles.mainProfileJson.profiles.get(
                LauncherPreferences.DEFAULT_PREF.getString("currentProfile", ""));
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.INTENT_MINECRAFT_VERSION, profile != null ? profile.lastVersionId : null);
        intent.putExtra(MainActivity.INTENT_ACCOUNT, PojavProfile.getCurrentProfileName());
        startActivity(intent);
    }
}
