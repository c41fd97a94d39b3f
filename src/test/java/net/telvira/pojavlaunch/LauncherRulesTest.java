/*
 * Robolectric unit tests of the launcher's rule helpers, called directly without any activity.
 * They cover update comparison and APK naming, optional mod toggles and the install signature,
 * shop and server defaults, the payload overlay over bundled assets, the server target, and the
 * error report payload.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.telvira.pojavlaunch.errorreport.ErrorReportPayloadBuilder;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

/** Rules of updates, optional mods, shop, versions and configuration, and the public helpers. */
@RunWith(RobolectricTestRunner.class)
public class LauncherRulesTest {
    /**
     * The Robolectric application supplies the context that the payload, family and report helpers
     * read from.
     */
    private static final Context APP = RuntimeEnvironment.getApplication();

    @Test
    public void updateNeedsAHigherBuildOrVersion() {
        // When the build numbers differ the build decides: a higher build is an update even with
        // the same version, and a lower build is not, even with version 9.0.0.
        assertTrue(PlayTalkUpdatePolicy.isUpdate("1.1.16", 10010017, "1.1.16", 10010016));
        assertFalse(PlayTalkUpdatePolicy.isUpdate("9.0.0", 10010015, "1.1.16", 10010016));
        assertTrue(PlayTalkUpdatePolicy.isUpdate("1.1.16", 1, "1.1.16", 0));
        // A release outranks its prerelease, missing parts count as zero ("1.2" equals "1.2.0"),
        // and parts compare as numbers, so 10 beats 9.
        assertTrue(PlayTalkUpdatePolicy.compareSemver("1.2.0", "1.2.0-beta") > 0);
        assertEquals(0, PlayTalkUpdatePolicy.compareSemver("1.2", "1.2.0"));
        assertTrue(PlayTalkUpdatePolicy.compareSemver("1.10.0", "1.9.9") > 0);
        // Normalizing trims spaces and strips a single leading "v", so " vv1 " becomes "v1".
        assertEquals("v1", PlayTalkUpdatePolicy.normalizeTagVersion(" vv1 "));
        assertFalse(PlayTalkLauncherUpdate.isNewerThanInstalled("1.1.16"));
    }

    @Test
    public void onlyChannelApkNamesAreInstallable() {
        assertTrue(PlayTalkLauncherUpdate.isInstallableApkName("PlayTalk-1.2.apk", "stable"));
        assertFalse(PlayTalkLauncherUpdate.isInstallableApkName("PlayTalk-debug-1.2.apk", "stable"));
        assertFalse(PlayTalkLauncherUpdate.isInstallableApkName("playtalk-1.2.apk", null));
        assertFalse(PlayTalkLauncherUpdate.isInstallableApkName("PlayTalk-1.2.zip", "stable"));
        assertTrue(PlayTalkLauncherUpdate.isInstallableApkName("PlayTalkBeta-1.2.apk", "beta"));
        assertFalse(PlayTalkLauncherUpdate.isInstallableApkName("PlayTalkBeta-1.2.apk", "stable"));
    }

    @Test
    public void optionalModsFollowTheirToggleAndChangeTheInstallSignature() {
        PlayTalkConfig.OptionalMod reeses = PlayTalkConfig.optionalMod("reeses");
        // Reese's Sodium Options is off by default, so it is not installed until its toggle is
        // set.
        assertFalse(PlayTalkOptionalMods.shouldInstall(reeses));
        String before = PlayTalkOptionalMods.installSignature();
        PlayTalkOptionalMods.setEnabled("reeses", true);
        assertTrue(PlayTalkOptionalMods.shouldInstall(reeses));
        // Turning a mod on changes the signature, which is how the bootstrap knows the mods must
        // be reinstalled.
        assertNotEquals(before, PlayTalkOptionalMods.installSignature());
        // An unknown mod id reads as disabled rather than failing.
        assertFalse(PlayTalkOptionalMods.isEnabled("unknown"));
    }

    @Test
    public void shopFallsBackToSkinsAndListsCategoriesInOrder() {
        // A null or unknown category falls back to skins.
        assertEquals(PlayTalkShopCatalog.category("skins"), PlayTalkShopCatalog.category(null));
        assertEquals(PlayTalkShopCatalog.category("skins"), PlayTalkShopCatalog.category("hats"));
        // The id list keeps its own order: weapons, armor, skins.
        assertEquals(Arrays.asList("weapons", "armor", "skins"), PlayTalkShopCatalog.ids());
    }

    @Test
    public void defaultServerIdIsTheFirstDefaultBuildWithItsLoader() throws Exception {
        assertEquals("playtalk-fabric", PlayTalkFamilies.defaultServerId(PlayTalkFamilies.load(APP)));
        // The first build marked default wins, and its id is joined to its first loader's type:
        // "b" with a quilt loader gives "b-quilt".
        assertEquals("b-quilt", PlayTalkFamilies.defaultServerId(new JSONObject(
                "{\"families\":[{\"builds\":[{\"id\":\"a\"}]},{\"builds\":[{\"id\":\"b\",\"default\":true,"
                        + "\"loaders\":[{\"type\":\"quilt\"}]}]}]}")));
        // A family with no builds falls back to "playtalk-fabric".
        assertEquals("playtalk-fabric", PlayTalkFamilies.defaultServerId(new JSONObject("{\"families\":[{}]}")));
    }

    @Test
    public void payloadOverlayWinsOverAssetsOnlyWhenItHasContent() throws Exception {
        try (InputStream in = PlayTalkPayloads.open(APP, "playtalk/families.json")) {
            assertTrue(Tools.read(in).contains("families"));
        }
        // Writing the overlay file makes open return it instead of the bundled asset.
        Tools.write(PlayTalkPayloads.file(APP, "playtalk/families.json").getPath(), "{\"families\":[]}");
        try (InputStream in = PlayTalkPayloads.open(APP, "playtalk/families.json")) {
            assertEquals("{\"families\":[]}", Tools.read(in));
        }
        // Once the overlay has content, listing the folder gives only the overlay's own entry.
        assertArrayEquals(new String[]{"families.json"}, PlayTalkPayloads.list(APP, "playtalk"));
        assertEquals(3, PlayTalkPayloads.list(APP, "playtalk_ui").length);
        try {
            // A path that climbs out of the overlay with ".." is refused with an IOException.
            PlayTalkPayloads.open(APP, "../secret");
            throw new AssertionError("a path out of the overlay must be refused");
        } catch (java.io.IOException expected) {
            // refused
        }
    }

    @Test
    public void configHelpersFollowTheServerTarget() {
        // The target is production until the staging override is set, and then the address and
        // port come from the staging server.
        assertEquals(PlayTalkConfig.ServerTarget.PRODUCTION, PlayTalkConfig.serverTarget());
        PlayTalkServerConfig.setStagingOverride(true);
        assertEquals(PlayTalkConfig.ServerTarget.STAGING, PlayTalkConfig.serverTarget());
        assertEquals("sv6.game-host.example:31682", PlayTalkConfig.resolvedServerAddress());
        assertEquals(31682, PlayTalkConfig.resolvedServerPort());
        assertTrue(PlayTalkConfig.isAutoConnectEnabled());
    }

    @Test
    public void reportPayloadCarriesTheErrorAndTheUser() throws Exception {
        LauncherPreferences.DEFAULT_PREF.edit().putString("playtalk_mc_username", " sara_a ").apply();
        Tools.write(Tools.DIR_GAME_HOME + "/latestlog.txt", "log line");
        // A null error type, a 3000-character message, a client report id and an empty time string
        // go in.
        JsonObject body = ErrorReportPayloadBuilder.build(APP, null, "x".repeat(3000), "id-1", "");
        // The null type becomes "unknown", the message is cut to 2000 characters, and the padded
        // saved username comes back trimmed.
        assertEquals("unknown", body.get("error_type").getAsString());
        assertEquals(2000, body.get("error_message").getAsString().length());
        assertEquals("sara_a", body.get("username").getAsString());
        assertEquals("id-1", body.get("client_report_id").getAsString());
        // The empty time string leaves out occurred_at, while the written game log is attached as
        // log_gzip.
        assertFalse(body.has("occurred_at"));
        assertTrue(body.has("log_gzip"));
    }
}
