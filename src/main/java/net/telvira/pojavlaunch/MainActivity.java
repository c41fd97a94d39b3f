/*
 * Stand-in for the game host. The real one runs Minecraft in a Java runtime on the device; that
 * engine is not part of this project. This one shows the version and account it was started with,
 * reports a version that is not installed, and shows the exit dialog when the game ends with a
 * non-zero code.
 */
package net.telvira.pojavlaunch;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.telvira.pojavlaunch.errorreport.PlayTalkErrorReporter;

public class MainActivity extends AppCompatActivity {
    public static final String INTENT_MINECRAFT_VERSION = "intent_version";
    public static final String INTENT_ACCOUNT = "intent_account";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String version = getIntent().getStringExtra(INTENT_MINECRAFT_VERSION);
        String account = getIntent().getStringExtra(INTENT_ACCOUNT);
        TextView text = new TextView(this);
        text.setText(getString(R.string.playtalk_game_host, version, account));
        setContentView(text);
        if (!PlayTalkBootstrap.isMinecraftInstalled(version)) {
            PlayTalkErrorReporter.showErrorWithReport(this, 0,
                    getString(R.string.playtalk_game_not_installed, version), null, true);
        }
    }

    /** Called when the game process ends. */
    public void onGameExited(int code, boolean isSignal) {
        if (code != 0) ExitActivity.showExitMessage(this, code, isSignal);
        finish();
    }
}
