/*
 * Strips secrets and phone numbers from free text with a fixed sequence of regex replacements.
 * Each one keeps the surrounding key or prefix and puts REDACTED in place of the value. JSON
 * fields go first, through a find-and-append loop that turns their values into quoted strings, and
 * the other patterns then run over that result in turn.
 */
package net.telvira.pojavlaunch.errorreport;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Redacts known secrets from text before it is stored or shared. */
public final class LogRedactor {

    public static final String REDACTED = "[REDACTED]";

    /**
     * Three base64url segments, the first starting with eyJ, matched anywhere, even without a
     * Bearer prefix.
     */
    private static final Pattern JWT = Pattern.compile(
            "eyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+");
    private static final Pattern BEARER = Pattern.compile(
            "(?i)Bearer\\s+[A-Za-z0-9\\-._~+/]+=*");
    /** Matches Iranian mobile numbers, with or without country prefix. */
    private static final Pattern IRAN_MOBILE = Pattern.compile(
            "(?:\\+98|0098|98[-\\s]?)?0?9\\d{9}");
    /**
     * A value is either a quoted string with escapes, or a run of characters up to a space, comma
     * or closing bracket, such as a number. Both become "[REDACTED]" in quotes.
     */
    private static final Pattern JSON_SECRET_FIELDS = Pattern.compile(
            "(?i)(\"(?:password|access_token|refresh_token|token|client_token|auth_token|"
                    + "session_token|authorization|secret|playtalk_auth_token)\"\\s*:\\s*)"
                    + "(\"(?:\\\\.|[^\"\\\\])*\"|[^\\s,}\\]]+)");
    private static final Pattern QUERY_SECRET = Pattern.compile(
            "(?i)((?:password|token|access_token|refresh_token|client_token|auth_token)=)[^&\\s\"']+");
    /**
     * Runs before BEARER: "Authorization: Bearer abc" becomes "Authorization: [REDACTED]", so
     * BEARER no longer finds that token.
     */
    private static final Pattern HEADER_AUTH = Pattern.compile(
            "(?i)(Authorization\\s*[:=]\\s*)(?:Bearer\\s+)?[^\\s,;]+");
    private static final Pattern X_PLAYTALK_KEY = Pattern.compile(
            "(?i)(X-PlayTalk-App-Key\\s*[:=]\\s*)[^\\s,;]+");

    private LogRedactor() {}

    @NonNull
    public static String redact(@Nullable String text) {
        // Null and empty input both give an empty string.
        if (text == null || text.isEmpty()) return "";
        String redacted = replaceJsonSecrets(text);
        redacted = QUERY_SECRET.matcher(redacted).replaceAll("$1" + REDACTED);
        redacted = HEADER_AUTH.matcher(redacted).replaceAll("$1" + REDACTED);
        redacted = X_PLAYTALK_KEY.matcher(redacted).replaceAll("$1" + REDACTED);
        redacted = BEARER.matcher(redacted).replaceAll("Bearer " + REDACTED);
        redacted = JWT.matcher(redacted).replaceAll(REDACTED);
        redacted = IRAN_MOBILE.matcher(redacted).replaceAll(REDACTED);
        return redacted;
    }

    private static String replaceJsonSecrets(String text) {
        Matcher matcher = JSON_SECRET_FIELDS.matcher(text);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement keeps a $ or backslash in the captured key text from being read as
            // a group reference; e.g. "token": 42 becomes "token": "[REDACTED]".
            String quoted = Matcher.quoteReplacement(
                    matcher.group(1) + '"' + REDACTED + '"');
            matcher.appendReplacement(buffer, quoted);
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }
}
