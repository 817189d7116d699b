/*
 * Base for named handler modules that a bridge dispatches page requests to: subclasses answer get,
 * has and set calls with string arguments and list their method names, while the lifecycle hooks
 * default to doing nothing. The callback is injected from outside and must be set before
 * getCallback is used. The protected helpers keep a common string encoding, with booleans as
 * "1"/"0" and null as an empty string, and JSON conversion goes through the shared Gson from
 * SystemUtils.
 */
package json;

import android.content.res.Configuration;
import android.os.Looper;

import java.util.List;

import app.util.SystemUtils;
import kotlin.jvm.internal.Intrinsics;

public abstract class ApiManager {
    private final String trueString = "1";
    private final String falseString = "0";
    private final String emptyString = "";
    public Callback callback;

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public abstract String handleGet(String str, String str2);

    public abstract boolean handleHas(String str, String str2);

    public abstract void handleSet(String str, String str2);

    public abstract List<String> getMethods();

    public abstract String getName();

    public void onConfigurationChanged(Configuration configuration) {
        Intrinsics.checkNotNullParameter(configuration, "newConfig");
    }

    /**
     * Throws UninitializedPropertyAccessException while the field is still null, so managers may
     * only call this after setCallback, which JsBridge.addManager does on registration.
     */
    public final Callback getCallback() {
        Callback callback = this.callback;
        if (callback == null) {
            Intrinsics.throwUninitializedPropertyAccessException("callback");
        }
        return callback;
    }

    public final void setCallback(Callback callback) {
        Intrinsics.checkNotNullParameter(callback, "<set-?>");
        this.callback = callback;
    }

    protected final String getEmptyString() {
        return this.emptyString;
    }

    /**
     * Examples: true gives "1", 42L gives "42", null gives the empty string; other types fall back
     * to toString().
     */
    protected final String valueToString(Object value) {
        if (value == null) {
            return this.emptyString;
        }
        if (value instanceof Integer) {
            return String.valueOf(((Number) value).intValue());
        }
        if (value instanceof Long) {
            return String.valueOf(((Number) value).longValue());
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? this.trueString : this.falseString;
        }
        return value.toString();
    }

    /**
     * Matches only the exact text "1", so "true" yields false here.
     */
    protected final boolean isTrue(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        return Intrinsics.areEqual(value, this.trueString);
    }

    protected final boolean isOnMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public final String toJson(Object objects) {
        String json = SystemUtils.instance.getGson().toJson(objects);
        Intrinsics.checkNotNullExpressionValue(json, "Utils.GSON.toJson(objects)");
        return json;
    }

    public final <T> T fromJson(String value, Class<T> type) {
        return SystemUtils.instance.getGson().fromJson(value, type);
    }
}
