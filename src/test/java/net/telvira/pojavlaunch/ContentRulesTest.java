/*
 * Robolectric tests for the static rules that content sync, the mods folder, the game options and
 * download routing depend on: manifest parsing and refusal, chunk planning, which mod jars are
 * removed, how options.txt and the voice chat config are rewritten, and which URLs go through the
 * cache. Inputs are built inline or in temporary folders, and each test asserts exact outputs.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules that content sync, the mods folder and the game options rest on. */
@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {
    /**
     * A well-formed 64-character hex digest; entry() sends it uppercased so the test can check
     * that parsing returns it lowercased.
     */
    private static final String SHA = "ab".repeat(32);

    /**
     * Builds one manifest file entry with a fixed path, size and hash; extra is spliced in before
     * the closing brace.
     */
    private static String entry(String extra) {
        return "{\"path\":\"mods/a.jar\",\"size\":5,\"sha256\":\"" + SHA.toUpperCase() + "\"" + extra + "}";
    }

    @Test
    public void manifestEntriesInheritChunkSizeAndOnlyRequiredContentIsSynced() throws IOException {
        // Traced: b.jar has required false, so contentFiles keeps only a.jar; its chunkSize 0 is
        // replaced by the top-level 1024; the bare 7 in files does not make parse fail; the
        // package entry, having no dest, is named "a.jar" from its path.
        PlayTalkManifest manifest = PlayTalkManifest.parse("{\"baseUrl\":\"https://d.example/x\",\"chunkSize\":1024,"
                + "\"package\":" + entry("") + ",\"files\":[" + entry(",\"dest\":\"a.jar\"") + ","
                + entry(",\"dest\":\"b.jar\",\"required\":false,\"chunkSize\":0") + ",7]}");
        assertEquals(1, manifest.contentFiles().size());
        assertEquals(SHA, manifest.contentFiles().get(0).sha256);
        assertEquals(1024, manifest.files.get(1).chunkSize);
        assertTrue(manifest.packageFile.isPackage());
        assertEquals("a.jar", manifest.packageFile.name);
        // A leading-slash path is joined under baseUrl, while an absolute URL is returned as
        // given.
        assertEquals("https://d.example/x/mods/a.jar", manifest.resolve("/mods/a.jar"));
        assertEquals("http://o/a", manifest.resolve("http://o/a"));
    }

    @Test
    public void badManifestsAreRefused() {
        // Refused in order: empty text, schema 0, a top-level array, an entry without dest, a dest
        // climbing out with "..", a negative size and a non-hex hash.
        String[] bad = {
                "", "{\"schema\":0}", "[1]",
                "{\"files\":[" + entry("") + "]}",
                "{\"files\":[" + entry(",\"dest\":\"../x.jar\"") + "]}",
                "{\"files\":[{\"path\":\"a\",\"dest\":\"a\",\"size\":-1,\"sha256\":\"" + SHA + "\"}]}",
                "{\"files\":[{\"path\":\"a\",\"dest\":\"a\",\"size\":1,\"sha256\":\"xyz\"}]}",
        };
        for (String json : bad) {
            try {
                PlayTalkManifest.parse(json);
                fail("accepted " + json);
            } catch (IOException expected) {
                // refused
            }
        }
    }

    @Test
    public void chunksCoverTheFileWithInclusiveEnds() {
        // planChunks(10, 4) gives [0,3], [4,7], [8,9]; a size of 0 gives no chunks at all.
        long[][] plan = PlayTalkChunkDownloader.planChunks(10, 4);
        assertArrayEquals(new long[]{8, 9}, plan[2]);
        assertEquals(3, plan.length);
        assertEquals(0, PlayTalkChunkDownloader.planChunks(0, 4).length);
        // Traced: a requested size of 1 on a 1 GiB file becomes 262144; 0 on a 1000-byte file
        // becomes 1000; with the string array passed, a request of 1000 becomes DEFAULT_CHUNK_SIZE
        // while 65536 is kept.
        assertEquals(262144, PlayTalkChunkDownloader.effectiveChunkSize(1 << 30, 1, null));
        assertEquals(1000, PlayTalkChunkDownloader.effectiveChunkSize(1000, 0, null));
        assertEquals(PlayTalkChunkDownloader.DEFAULT_CHUNK_SIZE,
                PlayTalkChunkDownloader.effectiveChunkSize(1000, 1000, new String[]{"a"}));
        assertEquals(65536, PlayTalkChunkDownloader.effectiveChunkSize(1000, 65536, new String[]{"a"}));
    }

    @Test
    public void managedModsAreKeptOrRemovedByFamilyAndToggle() {
        // A fabric-api jar matching 1.21.11 is kept and one built for 1.21.10 is removed; the
        // listed families go regardless of version, while an unknown mod and null are kept.
        assertFalse(PlayTalkConfig.shouldRemoveModFromModsFolder("fabric-api-0.141.6+1.21.11.jar"));
        assertTrue(PlayTalkConfig.shouldRemoveModFromModsFolder("fabric-api-0.100.0+1.21.10.jar"));
        assertTrue(PlayTalkConfig.shouldRemoveModFromModsFolder("modernfix-fabric-5.0.jar"));
        assertTrue(PlayTalkConfig.shouldRemoveModFromModsFolder("logical_zoom-0.0.34.jar"));
        assertFalse(PlayTalkConfig.shouldRemoveModFromModsFolder("my-own-mod-1.0.jar"));
        assertFalse(PlayTalkConfig.shouldRemoveModFromModsFolder(null));
        // The family prefix is the file name up to its first version part; a name without a
        // version gives null.
        assertEquals("voicechat-fabric-", PlayTalkConfig.bundledModFamilyPrefix("voicechat-fabric-1.21.11-2.6.24.jar"));
        assertNull(PlayTalkConfig.bundledModFamilyPrefix("noversion.jar"));
        // Compared with a fixed string, so this fails whenever anything that feeds the signature
        // changes.
        assertEquals("27-11111111111111000", PlayTalkOptionalMods.installSignature());
    }

    @Test
    public void optionsKeepUserKeysForceRequiredOnesAndDropFloatSuffixes() throws IOException {
        File dir = Files.createTempDirectory("options").toFile();
        File options = new File(dir, "options.txt");
        // Traced: the f suffix is dropped from fov, narrator 2 is forced to 0, the user's autoJump
        // stays, fullscreen "on" is forced to false, the colon-less "note" line survives, and
        // missing keys are appended at the end.
        Files.writeString(options.toPath(), "fov:0.5f\nnarrator:2\nautoJump:false\nfullscreen:on\nnote\n");
        PlayTalkOptions.ensureStudentDefaults(dir);
        assertEquals("fov:0.5\nnarrator:0\nautoJump:false\nfullscreen:false\nnote\n"
                + "onboardAccessibility:false\ntextBackgroundOpacity:0.5\n", Files.readString(options.toPath()));
        // " ON " is trimmed and turned into "true" for a boolean key, while "1.0x" is left alone
        // since only a trailing f is stripped.
        assertEquals("true", PlayTalkOptions.normalizeOptionValue("onboardAccessibility", " ON "));
        assertEquals("1.0x", PlayTalkOptions.normalizeOptionValue("k", "1.0x"));
    }

    @Test
    public void voiceChatDefaultsPatchOnceAndKeepOtherSettings() throws IOException {
        File dir = Files.createTempDirectory("voice").toFile();
        File props = new File(dir, "config/voicechat/voicechat-client.properties");
        props.getParentFile().mkdirs();
        // First call: the comment and volume are kept, muted becomes false and the missing
        // microphone_activation_type is appended.
        Files.writeString(props.toPath(), "# c\nvolume=0.8\nmuted=true\n");
        PlayTalkVoiceChatDefaults.ensureDefaults(dir);
        String patched = Files.readString(props.toPath());
        assertTrue(patched.startsWith("# c\nvolume=0.8\nmuted=false\n"));
        assertTrue(patched.contains("microphone_activation_type=VOICE\n"));

        // A second call in the same folder leaves the file exactly as it finds it, even with
        // muted=true, so the defaults are applied once.
        Files.writeString(props.toPath(), "muted=true\n");
        PlayTalkVoiceChatDefaults.ensureDefaults(dir);
        assertEquals("muted=true\n", Files.readString(props.toPath()));
    }

    @Test
    public void artifactHostsAreRoutedThroughTheCacheAndOthersStayDirect() {
        // The host matches case-insensitively and appears lowercased after the cache prefix, with
        // path and query kept; the cache's own URL, other hosts, non-URLs and null pass through
        // unchanged.
        assertEquals("https://cache.downloads.example/cache/v1/libraries.minecraft.net/a/b.jar?x=1",
                PlayTalkDownloadHosts.rewrite("https://Libraries.Minecraft.net/a/b.jar?x=1"));
        String[] direct = {
                "https://cache.downloads.example/cache/v1/x", "https://api.minecraftservices.com/a",
                "https://downloads.example/m.json", "not a url", null,
        };
        for (String url : direct) {
            assertEquals(url, PlayTalkDownloadHosts.rewrite(url));
        }
    }
}
