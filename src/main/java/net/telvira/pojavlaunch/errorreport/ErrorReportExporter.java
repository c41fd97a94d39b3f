/*
 * Writes a plain-text error report into the app cache and opens a system chooser for it. The
 * chooser offers both share targets and a save-as-document entry. writeReportFile creates the
 * file, taking its text from ErrorReportPayloadBuilder.buildExportText. shareOrSave then exposes
 * the file through a FileProvider content URI. That URI is used both by the share intent and by
 * the save entry, which goes through ErrorReportSaveActivity. If writing the file fails, the user
 * sees a toast and no chooser opens.
 */
package net.telvira.pojavlaunch.errorreport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.telvira.pojavlaunch.R;

public final class ErrorReportExporter {

    private ErrorReportExporter() {
    }

    /**
     * Only IOException from writing the report is caught here. The intents are built only after
     * the file exists on disk.
     */
    public static void shareOrSave(Context context, String errorType, String errorMessage, Throwable throwable) {
        try {
            File reportFile = writeReportFile(context, errorType, errorMessage, throwable);
            // The authority is the package name plus ".errorreport". It must match a FileProvider
            // declared with that authority whose paths include the cache "error_reports"
            // directory, or no URI can be produced.
            Uri contentUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".errorreport",
                    reportFile);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    context.getString(R.string.playtalk_error_report_support_hint));
            // Grants the chosen receiver temporary read access to the content URI, which it could
            // not open otherwise.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Starting an activity from a non-Activity context such as the application context
            // requires a new task. The flag is set on both the share intent and the chooser.
            if (!(context instanceof Activity)) {
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // This intent is never started here. It only rides inside saveIntent as EXTRA_INTENT,
            // suggesting the report's own file name as the document title. CATEGORY_OPENABLE
            // limits the picker to documents that can be opened as a stream.
            Intent createDocumentIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            createDocumentIntent.setType("text/plain");
            createDocumentIntent.putExtra(Intent.EXTRA_TITLE, reportFile.getName());
            createDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE);

            Intent chooser = Intent.createChooser(
                    shareIntent,
                    context.getString(R.string.playtalk_download_report));
            // Adds a save-as-document entry next to the share targets in the chooser. It runs
            // through ErrorReportSaveActivity, which receives the new document and writes the
            // report into it.
            Intent saveIntent = new Intent(context, ErrorReportSaveActivity.class)
                    .setData(contentUri)
                    .putExtra(Intent.EXTRA_INTENT, createDocumentIntent);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{saveIntent});
            if (!(context instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(chooser);
        } catch (IOException e) {
            Toast.makeText(context,
                    R.string.playtalk_error_report_export_failed,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The file name carries a local timestamp with second resolution. Two reports in the same
     * second therefore share one name, and FileOutputStream overwrites the earlier file.
     */
    static File writeReportFile(Context context, String errorType, String errorMessage, Throwable throwable)
            throws IOException {
        File reportDir = new File(context.getCacheDir(), "error_reports");
        // exists() is checked first because mkdirs() also returns false when the directory is
        // already there.
        if (!reportDir.exists() && !reportDir.mkdirs()) {
            throw new IOException("Could not create error report cache directory");
        }

        // Locale.US keeps the timestamp digits ASCII whatever the device locale is.
        SimpleDateFormat nameFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        String stamp = nameFormat.format(new Date());
        File reportFile = new File(reportDir, "playtalk-report-" + stamp + ".txt");
        String body = ErrorReportPayloadBuilder.buildExportText(context, errorType, errorMessage, throwable);
        try (FileOutputStream out = new FileOutputStream(reportFile)) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return reportFile;
    }
}
