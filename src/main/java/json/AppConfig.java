/*
 * Resolves app settings once, in the static initializer, from fixed literal inputs, and exposes
 * them through getters. Each input goes through isValidValue first, so empty text or an unreplaced
 * @token@ falls back to the given default; the scheme is derived from the HTTPS flag rather than
 * read directly.
 */
package json;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AppConfig {
    private static final boolean debugEnabled;
    private static final String scheme;
    private static final String host;
    private static final String path;
    private static final int retryCount;
    private static final boolean httpsEnabled;
    private static final String customChannel;
    private static final String customContentType;
    public static final AppConfig instance = new AppConfig();

    private AppConfig() {}

    static {
        // Relies on instance being assigned by its field initializer above; static initializers
        // run in source order, so moving this block before that field would leave instance null
        // here.
        AppConfig config = instance;


        httpsEnabled = config.getBoolean( "1", false);
        debugEnabled = config.getBoolean( "0", false);

        String schemeValue;
        if (httpsEnabled) {
            schemeValue = "https";
        } else {
            schemeValue = "http";
        }

            scheme = schemeValue;
            host = config.getStringOr("mw.provider.example", "portal.example");
            path = config.getStringOr("", "portal/android.html");
            retryCount = config.getInt( "1", 1);
            // These literals begin and end with '@', so as written both fields resolve to null.
            customChannel = instance.getStringOr("@custom.channel@", null);
            customContentType = instance.getStringOr("@custom.content_type@", null);

    }

    public final boolean isDebugEnabled() {
        return debugEnabled;
    }

    public final String getScheme() {
        return scheme;
    }

    public final String getHost() {
        return host;
    }

    public final String getPath() {
        return path;
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final String getCustomChannel() {
        return customChannel;
    }

    public final String getCustomContentType() {
        return customContentType;
    }

    // Empty values and unsubstituted @placeholder@ tokens count as not set.
    public final boolean isValidValue(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // Only the first and last characters are checked, so "a@b" still counts as set.
        return value.length() > 0 && value.charAt(0) != '@' && value.charAt(value.length() - 1) != '@';
    }

    public final boolean isTrueString(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // Accepts "1" or "true" in any letter case; anything else, such as "yes", is false.
        return Intrinsics.areEqual(value, "1") || StringsKt.equals(value, "true", true);
    }

    public final String getStringOr(String value, String defaultValue) {
        Intrinsics.checkNotNullParameter(value, "value");
        return this.isValidValue(value) ? value : defaultValue;
    }

    public final boolean getBoolean(String value, boolean defaultValue) {
        Intrinsics.checkNotNullParameter(value, "value");
        return this.isValidValue(value) ? this.isTrueString(value) : defaultValue;
    }

    public final int getInt(String value, int defaultValue) {
        Intrinsics.checkNotNullParameter(value, "value");
        // toIntOrNull screens out non-numeric and out-of-range text before parseInt, e.g. "12"
        // gives 12 while "abc" or "99999999999" give defaultValue.
        return this.isValidValue(value) && StringsKt.toIntOrNull(value) != null ? Integer.parseInt(value) : defaultValue;
    }
}
