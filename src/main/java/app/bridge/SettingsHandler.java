/*
 * Reads and writes string preferences through PreferenceStore under the name "settings". The key
 * names the setting, and the value carries either the new text or, for a get, the default. Setting
 * a null value removes the key.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import json.ApiManager;

import app.util.PreferenceStore;

public final class SettingsHandler extends ApiManager {
    private final String name = "settings";

    @Override
    public String handleGet(String key, String value) {
        // A null value falls back to "" as the default, and a null or empty key returns the shared
        // empty string without any lookup.
        return key != null && key.length() != 0 ? (value == null ? PreferenceStore.instance.getStringSetting(key, "") : PreferenceStore.instance.getStringSetting(key, value)) : getEmptyString();
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean handleHas(String key, String value) {
        // When both arguments are null, the handler itself is being checked. Otherwise a non-empty
        // key counts as present only when its stored value differs from getEmptyString's result,
        // and a null or empty key reports false.
        if (key == null && value == null) {
            return true;
        } else {
            if (key != null && key.length() > 0) {
                return !Intrinsics.areEqual(PreferenceStore.instance.getStringSettingOrDefault(key), this.getEmptyString());
            }

            return false;
        }
    }

    @Override
    public List<String> getMethods() {
        // The method list is whatever keys are stored, so it changes as settings are added or
        // removed.
        return PreferenceStore.instance.getAllKeys();
    }

    @Override
    public void handleSet(String key, String value) {
        if (key != null && value != null) {
            PreferenceStore.instance.setStringSetting(key, value);
        } else if (key != null) {
            PreferenceStore.instance.removeSetting(key);
        }

    }
}
