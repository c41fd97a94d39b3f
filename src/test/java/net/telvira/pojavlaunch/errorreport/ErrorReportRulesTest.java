/*
 * Checks the error-report helpers without a network: LogRedactor's masking of secrets, fitting an
 * oversized launcher log into the upload body, mapping upload status codes to user messages and UI
 * outcomes, and parsing Retry-After.
 */
package net.telvira.pojavlaunch.errorreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.telvira.pojavlaunch.R;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportRulesTest {
    private static final Context APP = RuntimeEnvironment.getApplication();

    @Test
    public void redactorHidesSecretsPhonesAndTokens() {
        // A quoted password is masked whole, escaped quote included, and a bare number after token
        // becomes a quoted mask; keys and spacing stay.
        assertEquals("{\"password\": \"[REDACTED]\", \"token\":\"[REDACTED]\" }",
                LogRedactor.redact("{\"password\": \"p\\\"w\", \"token\":12345 }"));
        // Only the access_token value in a query is masked; the parameters after it stay.
        assertEquals("GET /x?access_token=[REDACTED]&a=1", LogRedactor.redact("GET /x?access_token=s3cr3t&a=1"));
        // In an Authorization header the Bearer scheme is masked together with the credential.
        assertEquals("Authorization: [REDACTED]", LogRedactor.redact("Authorization: Bearer abc.def"));
        // Outside that header the word Bearer stays, and only the credential, trailing equals
        // signs included, is masked.
        assertEquals("sent Bearer [REDACTED]", LogRedactor.redact("sent Bearer abc.def=="));
        // A three-part dotted token is masked, but the punctuation after it is kept.
        assertEquals("jwt [REDACTED]!", LogRedactor.redact("jwt eyJhbGci.eyJzdWIi.sig-_1!"));
        // Phone numbers are masked in both the +98 form and the leading-zero form.
        assertEquals("call [REDACTED] or [REDACTED]", LogRedactor.redact("call +989121234567 or 09121234567"));
        // Null gives an empty string, not null.
        assertEquals("", LogRedactor.redact(null));
    }

    @Test
    public void oversizedLogShrinksUntilTheBodyFitsAndTheContextStays() {
        JsonObject root = new JsonObject();
        root.addProperty("message", "m");
        JsonObject context = new JsonObject();
        context.addProperty("error_type", "launch_failure");
        // Two million characters is far over the limit, which forces the shrinking path.
        JsonObject fitted = ErrorReportPayloadBuilder.fitLauncherLogBody(root, context, "A".repeat(2_000_000));
        // The whole body, as encoded for upload, must fit in 1048576 bytes.
        assertTrue(ErrorReportPayloadBuilder.encodedSize(fitted) <= 1048576);
        JsonObject fittedContext = fitted.getAsJsonObject("context");
        assertEquals("launch_failure", fittedContext.get("error_type").getAsString());
        // The exact length pins the shrinking steps, so changing those steps changes this number.
        assertEquals(843750, fittedContext.get("log_gzip").getAsString().length());
        // The inputs are left as they were; the fitted body is a new object.
        assertTrue(!context.has("log_gzip") && !root.has("context"));
        // A log that already fits is stored unchanged in log_gzip.
        assertEquals("AB", ErrorReportPayloadBuilder.fitLauncherLogBody(root, context, "AB")
                .getAsJsonObject("context").get("log_gzip").getAsString());
    }

    @Test
    public void uploadStatusMapsToMessagesAndOutcomes() {
        // 401 with a key maps to the key message, while 403 without one gets the generic message
        // carrying the code.
        assertEquals(APP.getString(R.string.playtalk_error_report_failed_key),
                ErrorReportUploader.userMessageForHttpCode(APP, 401, true));
        assertEquals(APP.getString(R.string.playtalk_error_report_failed_generic, 403),
                ErrorReportUploader.userMessageForHttpCode(APP, 403, false));
        assertEquals(APP.getString(R.string.playtalk_error_report_failed_too_big),
                ErrorReportUploader.userMessageForHttpCode(APP, 413, true));
        assertEquals(APP.getString(R.string.playtalk_error_report_failed_rate_limit),
                ErrorReportUploader.userMessageForHttpCode(APP, 429, true));
        // Status 0 maps to the network message, and so does an IOException even when the status is
        // 500.
        assertEquals(APP.getString(R.string.playtalk_error_report_failed_network),
                ErrorReportUploader.userMessageForHttpCode(APP, 0, true));
        assertEquals(APP.getString(R.string.playtalk_error_report_failed_network),
                ErrorReportUploader.userMessageForFailure(APP, 500, new java.io.IOException()));
        // classifyUserMessage turns a shown message back into the outcome the UI needs: sending,
        // success or failure.
        assertEquals(ErrorReportUploader.UploadUiOutcome.SENDING, ErrorReportUploader.classifyUserMessage(
                APP, APP.getString(R.string.playtalk_error_report_sending)));
        assertEquals(ErrorReportUploader.UploadUiOutcome.SUCCESS, ErrorReportUploader.classifyUserMessage(
                APP, APP.getString(R.string.playtalk_error_report_sent)));
        assertEquals(ErrorReportUploader.UploadUiOutcome.FAILURE, ErrorReportUploader.classifyUserMessage(
                APP, APP.getString(R.string.playtalk_error_report_failed_server)));
    }

    @Test
    public void retryAfterTakesWholeSecondsOnly() {
        // Whole seconds are trimmed and multiplied by 1000, so 30 gives 30000 ms; a negative
        // number, an HTTP date or null each give 0.
        assertEquals(30_000L, ErrorReportUploader.parseRetryAfterMs(" 30 "));
        assertEquals(0L, ErrorReportUploader.parseRetryAfterMs("-5"));
        assertEquals(0L, ErrorReportUploader.parseRetryAfterMs("Wed, 21 Oct 2026 07:28:00 GMT"));
        assertEquals(0L, ErrorReportUploader.parseRetryAfterMs(null));
    }
}
