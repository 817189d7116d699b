/*
 * Keeps string settings in the application's shared preferences behind one instance. Each call
 * fetches the preferences from MainApplication again, and writes go through apply.
 * getStringSettingOrDefault answers the empty string for a missing key.
 */
package app.util;

import android.content.SharedPreferences;

import com.privibex.plugin.MainApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * String settings kept in the app's default shared preferences.
 */
public final class PreferenceStore {
    public static final PreferenceStore instance = new PreferenceStore();

    private PreferenceStore() {
    }

    private SharedPreferences preferences() {
        return MainApplication.Companion.getSharedPreferences();
    }

    public String getStringSetting(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public String getStringSettingOrDefault(String key) {
        return getStringSetting(key, "");
    }

    public void setStringSetting(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public void removeSetting(String key) {
        preferences().edit().remove(key).apply();
    }

    public List<String> getAllKeys() {
        // The key set is copied into a new list, so callers cannot change the preferences map
        // through it.
        return new ArrayList<>(preferences().getAll().keySet());
    }
}
