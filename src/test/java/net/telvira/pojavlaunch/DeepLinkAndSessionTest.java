/*
 * Checks how PlayTalkDeepLink picks a sign-in code from an Intent, how it holds a single pending
 * code, and how PlayTalkJoinSession stores a session in preferences and in files under
 * Tools.DIR_GAME_NEW. The first two tests touch only PlayTalkDeepLink. The third uses
 * LauncherPreferences.DEFAULT_PREF under Robolectric.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.telvira.pojavlaunch.prefs.LauncherPreferences;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkAndSessionTest {
    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void authCodeComesFromTheExtraFirstThenAnAuthLink() {
        // The extra wins over the link's query code, and its value is trimmed, so " x " gives "x"
        // rather than the link's "y".
        assertEquals("x", PlayTalkDeepLink.extractAuthCode(
                view("playtalk://auth?code=y").putExtra(PlayTalkDeepLink.EXTRA_AUTH_CODE, " x ")));
        // Scheme and host are matched without regard to case.
        assertEquals("y", PlayTalkDeepLink.extractAuthCode(view("PLAYTALK://AUTH?code=y")));
        // The empty-host form is accepted too: host "" with path "/auth".
        assertEquals("z", PlayTalkDeepLink.extractAuthCode(view("playtalk:///auth?code=z")));
        // Another scheme, another host, or a code that decodes to only a space all give null.
        assertNull(PlayTalkDeepLink.extractAuthCode(view("https://auth?code=y")));
        assertNull(PlayTalkDeepLink.extractAuthCode(view("playtalk://shop?code=y")));
        assertNull(PlayTalkDeepLink.extractAuthCode(view("playtalk://auth?code=%20")));
    }

    @Test
    public void pendingCodeIsTakenOnceAndKeptByIntentsWithoutCode() {
        PlayTalkDeepLink.captureFromIntent(view("playtalk://auth?code=c1"));
        // An intent that carries no code leaves the captured "c1" in place, and the first take
        // then clears it.
        PlayTalkDeepLink.captureFromIntent(new Intent());
        assertEquals("c1", PlayTalkDeepLink.takePendingAuthCode());
        assertNull(PlayTalkDeepLink.takePendingAuthCode());
        PlayTalkDeepLink.setPendingAuthCode("c2");
        // Setting a blank code clears the pending "c2" instead of storing the blank.
        PlayTalkDeepLink.setPendingAuthCode("  ");
        assertNull(PlayTalkDeepLink.takePendingAuthCode());
    }

    @Test
    public void savedSessionNeedsTokenAndNameAndClearingKeepsThePhoneAndServerFile() {
        SharedPreferences prefs = LauncherPreferences.DEFAULT_PREF;
        PlayTalkAuth.Session session = new PlayTalkAuth.Session("t", 5, "", "0912", "mc");
        // The phone that loadPrefs returns is the third argument of savePrefs, not the "0912" held
        // inside the session.
        PlayTalkJoinSession.savePrefs(prefs, session, "09999999999");
        PlayTalkAuth.Session loaded = PlayTalkJoinSession.loadPrefs(prefs);
        assertEquals("09999999999", loaded.phone);
        assertEquals(5, loaded.userId);

        PlayTalkJoinSession.writeGameFiles(session);
        // clearPrefs drops the session, so loadPrefs gives null, but it keeps the phone key.
        // clearGameFiles deletes playtalk_session.json but must leave playtalk_server.json in
        // place.
        PlayTalkJoinSession.clearPrefs(prefs);
        PlayTalkJoinSession.clearGameFiles();
        assertNull(PlayTalkJoinSession.loadPrefs(prefs));
        assertEquals("09999999999", prefs.getString(PlayTalkJoinSession.PREF_KEY_PHONE_NUMBER, ""));
        assertFalse(new File(Tools.DIR_GAME_NEW, "playtalk_session.json").exists());
        assertTrue(new File(Tools.DIR_GAME_NEW, "playtalk_server.json").isFile());
    }
}
