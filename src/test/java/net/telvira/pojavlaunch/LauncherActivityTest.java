/*
 * Checks that a fresh start with no saved sign-in shows the login panel and the launcher version
 * label on the home screen.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void startOpensHomeScreenWithLoginPanel() {
        LauncherActivity activity = AppHarness.start(null).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playtalk_login_panel).getVisibility());
        assertEquals("v1.1.16",
                ((TextView) activity.findViewById(R.id.playtalk_launcher_version)).getText().toString());
    }
}
