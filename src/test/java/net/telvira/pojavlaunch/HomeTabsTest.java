/*
 * Robolectric tests that drive the signed-in launcher's home tabs through real clicks: shop
 * categories, the settings sub-tabs (Minecraft, mods, Java, launcher, about), the update check and
 * the versions picker. Each test starts from a reset process with 8 GiB of reported total memory,
 * then a started activity that is signed in. Tests check visible text and visibility, shadowed
 * toasts, dialogs and started intents, and the preferences and files that the clicks leave behind.
 */
package net.telvira.pojavlaunch;

import static net.telvira.pojavlaunch.AppHarness.click;
import static net.telvira.pojavlaunch.AppHarness.idleUntil;
import static net.telvira.pojavlaunch.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.telvira.pojavlaunch.errorreport.PlayTalkErrorReporter;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
    private LauncherActivity activity;

    @Before
    public void signedIn() throws Exception {
        AppHarness.resetProcessState();
        // The memory figure goes to the shadowed ActivityManager before the activity starts, so
        // anything the activity reads at creation sees 8 GiB.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 8L * 1024 * 1024 * 1024;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        activity = AppHarness.start(null).get();
        AppHarness.signIn(activity);
    }

    /**
     * Settings opens on its default sub-tab, so the nav click must come before the sub-tab click.
     */
    private void openSettings(int tab) {
        click(activity, R.id.playtalk_nav_settings);
        click(activity, tab);
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both give false.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void shopShowsEachCategoryAndAddShowsTheShopToast() {
        click(activity, R.id.playtalk_nav_shop);
        assertTrue(shown(R.id.playtalk_panel_shop));
        // Chips and catalog ids are paired by index, so both arrays must stay in the same order.
        int[] chips = {R.id.playtalk_shop_cat_skins, R.id.playtalk_shop_cat_armor, R.id.playtalk_shop_cat_weapons};
        String[] ids = {"skins", "armor", "weapons"};
        for (int i = 0; i < chips.length; i++) {
            click(activity, chips[i]);
            PlayTalkShopCatalog.Category category = PlayTalkShopCatalog.category(ids[i]);
            // The featured name, the row count and the first row's price must all match the
            // catalog entry for the chip just clicked.
            assertEquals(category.featured.name, text(activity, R.id.playtalk_shop_featured_name));
            LinearLayout rows = activity.findViewById(R.id.playtalk_shop_items);
            assertEquals(category.items.size(), rows.getChildCount());
            assertEquals(category.items.get(0).price,
                    ((TextView) rows.getChildAt(0).findViewById(R.id.playtalk_shop_item_price)).getText().toString());
        }
        // After the loop the list holds the last category's rows, weapons, and its second row's
        // add button shows only the shop stub toast.
        LinearLayout rows = activity.findViewById(R.id.playtalk_shop_items);
        rows.getChildAt(1).findViewById(R.id.playtalk_shop_item_add).performClick();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.playtalk_shop_stub)));
    }

    @Test
    public void settingsShowMinecraftTextAndModsTogglesWithDependenciesGreyed() {
        click(activity, R.id.playtalk_nav_settings);
        // With no sub-tab picked, the body shows the Minecraft description.
        assertEquals(activity.getString(R.string.playtalk_settings_mc_desc), text(activity, R.id.playtalk_settings_body));
        click(activity, R.id.playtalk_set_tab_mods);
        assertTrue(shown(R.id.playtalk_settings_mods_opts));
        // The retired ModernFix option must stay hidden.
        assertFalse("retired", shown(R.id.playtalk_opt_modernfix));
        CheckBox sodium = activity.findViewById(R.id.playtalk_opt_sodium);
        assertTrue(sodium.isChecked());
        assertTrue(activity.findViewById(R.id.playtalk_opt_sodium_extra).isEnabled());
        // Unticking Sodium saves the toggle at once, which the next line reads back through
        // PlayTalkOptionalMods.
        sodium.performClick();
        assertFalse(PlayTalkOptionalMods.isEnabled("sodium"));
        // Leaving the mods tab and coming back redraws it, and only then does Sodium Extra show as
        // greyed because its dependency is off.
        click(activity, R.id.playtalk_set_tab_java);
        click(activity, R.id.playtalk_set_tab_mods);
        assertFalse(activity.findViewById(R.id.playtalk_opt_sodium_extra).isEnabled());
    }

    @Test
    public void javaRamSliderSavesTheAllocationOnTheStepGrid() {
        // 2000 is off the slider's grid and must be snapped when the Java tab opens.
        LauncherPreferences.PREF_RAM_ALLOCATION = 2000;
        openSettings(R.id.playtalk_set_tab_java);
        SeekBar seek = activity.findViewById(R.id.playtalk_settings_ram);
        // The range runs from 256 to 6144 MB in 128 MB steps: (6144 - 256) / 128 = 46 steps.
        assertEquals((6144 - 256) / 128, seek.getMax());
        // Opening the tab saves the snapped value: (2000 - 256) / 128 = 13.6, which rounds down to
        // 13, and 256 + 13 * 128 = 1920.
        assertEquals(1920, LauncherPreferences.DEFAULT_PREF.getInt("allocation", 0));
        // A user move to step 14 gives 256 + 14 * 128 = 2048 MB, which is saved and shown on the
        // label.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 14, true);
        assertEquals(2048, LauncherPreferences.DEFAULT_PREF.getInt("allocation", 0));
        assertEquals("2048 MB", text(activity, R.id.playtalk_settings_ram_label));
    }

    @Test
    public void launcherTabShowsServerTogglesStagingReportsAndClearsCacheThatPlayDownloadsAgain() {
        openSettings(R.id.playtalk_set_tab_launcher);
        TextView address = activity.findViewById(R.id.playtalk_settings_server_address);
        assertEquals("play.playtalk.example:25565", address.getText().toString());
        // Each long press toggles between the production and staging addresses, and only the
        // switch to staging is checked for a toast.
        address.performLongClick();
        assertEquals("sv6.game-host.example:31682", address.getText().toString());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.playtalk_settings_server_staging)));
        address.performLongClick();
        assertEquals("play.playtalk.example:25565", address.getText().toString());

        // Auto error reports start on, so one click turns automatic upload off.
        click(activity, R.id.playtalk_auto_error_reports);
        assertFalse(PlayTalkErrorReporter.isAutoUploadEnabled());

        // The setup's game run must already have installed versions, or the check after clearing
        // would prove nothing.
        assertTrue(new File(Tools.DIR_HOME_VERSION).isDirectory());
        click(activity, R.id.playtalk_clear_game_cache);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The clearing finishes through the main looper, so it must idle before the toast and the
        // deleted files are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.playtalk_clear_game_cache_done)));
        assertFalse(new File(Tools.DIR_HOME_VERSION).exists());
        // Removing the mods signature file forces the next preparation to reinstall the mods.
        assertFalse(new File(Tools.DIR_GAME_NEW, "playtalk_mods_version").exists());

        click(activity, R.id.playtalk_nav_home);
        click(activity, R.id.play_button);
        // Play must download the game again and start it within 60 seconds, leaving Fabric
        // installed.
        AppHarness.awaitGameStart(activity, 60_000);
        assertTrue(PlayTalkBootstrap.isMinecraftInstalled("fabric-loader-0.19.5-1.21.11"));
    }

    @Test
    public void aboutDownloadsTheNewerApkThenOpensTheInstaller() {
        openSettings(R.id.playtalk_set_tab_about);
        // The about body ends with the installed version, which the stub servers' newer 1.1.17
        // must beat.
        assertTrue(text(activity, R.id.playtalk_settings_body).endsWith("v1.1.16"));
        click(activity, R.id.playtalk_check_for_updates);
        String install = activity.getString(R.string.playtalk_update_install);
        // The button label turns into the install text once the newer APK has finished downloading
        // into the cache.
        idleUntil(() -> install.equals(text(activity, R.id.playtalk_check_for_updates)), 10_000);
        assertTrue(new File(activity.getCacheDir(), "launcher_updates/playtalk-update.apk").isFile());

        click(activity, R.id.playtalk_check_for_updates);
        // Without permission to install packages, the same button opens the unknown-sources
        // settings screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        click(activity, R.id.playtalk_check_for_updates);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Once permission is granted, the installer intent carries the APK MIME type and a content
        // URI whose authority is the one asserted here.
        assertEquals("com.playtalk.launcher.errorreport", installer.getData().getAuthority());
    }

    @Test
    public void aboutSaysUpToDateWhenTheManifestIsNotNewer() throws Exception {
        File dir = new File(AppHarness.serveStubsCopy(), "www/downloads.example/launcher/android/stable");
        // The served 1.1.17 APK is renamed to the installed version in a copy of the stubs, so the
        // manifest no longer offers anything newer.
        assertTrue(new File(dir, "PlayTalk-1.1.17.apk").renameTo(new File(dir, "PlayTalk-1.1.16.apk")));
        try {
            openSettings(R.id.playtalk_set_tab_about);
            click(activity, R.id.playtalk_check_for_updates);
            String upToDate = activity.getString(R.string.playtalk_update_up_to_date, "1.1.16");
            idleUntil(() -> upToDate.equals(text(activity, R.id.playtalk_check_for_updates)), 10_000);
        } finally {
            // The tracked stubs are served again even when the check fails, so later tests do not
            // see the renamed file.
            AppHarness.serveTrackedStubs();
        }
    }

    @Test
    public void aboutOnAnotherPackageIdOnlyExplains() throws Exception {
        // Reflection rewrites the package name inside the context's package info, so the running
        // app reports a debug package id.
        Object loadedApk = field(activity.getBaseContext(), "mPackageInfo");
        java.lang.reflect.Field name = loadedApk.getClass().getDeclaredField("mPackageName");
        name.setAccessible(true);
        name.set(loadedApk, "com.playtalk.launcher.debug");
        openSettings(R.id.playtalk_set_tab_about);
        click(activity, R.id.playtalk_check_for_updates);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.playtalk_update_debug_build)));
        // On another package id the check only explains itself with a toast, and the button keeps
        // its original label.
        assertEquals(activity.getString(R.string.playtalk_check_for_updates), text(activity, R.id.playtalk_check_for_updates));
    }

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses, and throws
     * NoSuchFieldException when the field is missing.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void silentCheckAtStartToastsANewerVersionOncePerDay() throws Exception {
        String available = activity.getString(R.string.playtalk_update_available, "1.1.17");
        // The check at startup runs without any click and toasts the newer 1.1.17 once it finds
        // it.
        idleUntil(() -> ShadowToast.showedToast(available), 10_000);
        ShadowToast.reset();
        // The second start gets half a second for background work and then a main-looper idle, and
        // it must not toast again on the same day.
        AppHarness.start(null);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast(available));
    }

    @Test
    public void versionsPickerListsTheFamilies() {
        click(activity, R.id.playtalk_nav_support);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = picker.findViewById(android.R.id.message);
        // The support nav opens a dialog whose message names the version family, and that message
        // must not be GONE.
        assertEquals("PlayTalk 1.21.11 — Fabric 0.19.5 with the PlayTalk mods", message.getText().toString());
        assertNotEquals(View.GONE, message.getVisibility());
    }
}
