package net.telvira.pojavlaunch.errorreport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

import net.telvira.pojavlaunch.R;

/**
 * The chooser's save entry. The chooser starts a document request without asking for its result,
 * so this screen starts it for a result and copies the report (its data URI) into the document
 * that the user created.
 */
public class ErrorReportSaveActivity extends Activity {
    private static final int REQUEST_CREATE_DOCUMENT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(getIntent().getParcelableExtra(Intent.EXTRA_INTENT), REQUEST_CREATE_DOCUMENT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            try (InputStream in = getContentResolver().openInputStream(getIntent().getData());
                 OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                IOUtils.copy(in, out);
            } catch (IOException e) {
                Toast.makeText(this, R.string.playtalk_error_report_export_failed, Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }
}
