/*
 * Shows the dialog that follows the game's exit, reporting its exit code and whether a signal
 * ended it. showExitMessage passes both values as intent extras, and onCreate reads them back and
 * hands them to the error reporter with finish as the close action.
 */
package net.telvira.pojavlaunch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.telvira.pojavlaunch.errorreport.PlayTalkErrorReporter;

public class ExitActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        // These defaults stay in effect when the intent carries no extras at all.
        int code = -1;
        boolean isSignal = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            code = extras.getInt("code", -1);
            isSignal = extras.getBoolean("isSignal", false);
        }

        PlayTalkErrorReporter.presentErrorDialog(
                this,
                R.string.playtalk_error_kid_title,
                R.string.playtalk_error_kid_game_stopped,
                null,
                PlayTalkErrorReporter.TYPE_GAME_EXIT,
                PlayTalkErrorReporter.gameExitTechnicalDetails(code, isSignal),
                null,
                this::finish,
                false);
    }

    public static void showExitMessage(Context ctx, int code, boolean isSignal) {
        Intent i = new Intent(ctx, ExitActivity.class);
        i.putExtra("code", code);
        i.putExtra("isSignal", isSignal);
        // CLEAR_TASK only takes effect with NEW_TASK; together they leave this dialog alone in its
        // task.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }
}
