/*
 * Shows a crash dialog for a launcher error passed in as a serialized Throwable. showError packs
 * the throwable into intent extras and starts this activity in a fresh task. onCreate unpacks it,
 * prints it to text and passes both the text and the throwable to the error reporter. The reported
 * type is startup or general crash, chosen by the fatalStartup extra.
 */
package net.telvira.pojavlaunch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.telvira.pojavlaunch.errorreport.PlayTalkErrorReporter;

public class FatalErrorActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // With no extras there is nothing to report, so the activity closes at once.
        if (extras == null) {
            finish();
            return;
        }

        Throwable error = (Throwable) extras.getSerializable("throwable");
        // A null throwable gives empty technical details instead of a printed trace.
        String technicalDetails = error != null ? Tools.printToString(error) : "";
        boolean fatalStartup = extras.getBoolean("fatalStartup", false);
        PlayTalkErrorReporter.presentErrorDialog(
                this,
                R.string.playtalk_error_kid_title,
                R.string.playtalk_error_kid_launcher_crash,
                null,
                fatalStartup ? PlayTalkErrorReporter.TYPE_FATAL_STARTUP : PlayTalkErrorReporter.TYPE_LAUNCHER_CRASH,
                technicalDetails,
                error,
                this::finish,
                true);
    }

    public static void showError(Context ctx, String savePath, boolean storage, Throwable e) {
        Intent i = new Intent(ctx, FatalErrorActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("throwable", e);
        i.putExtra("savePath", savePath);
        i.putExtra("storageAllow", storage);
        ctx.startActivity(i);
    }
}
