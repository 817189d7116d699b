/*
 * Drives the device and settings managers through the test bridge. Each device key is checked
 * against the Robolectric environment, and settings are written, read with and without a default,
 * listed and removed.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.privibex.plugin.AppTest;

import org.junit.Test;

public class DeviceAndSettingsTest extends AppTest {
    @Test
    public void deviceAnswersEveryKeyItLists() {
        Settings.System.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "ab12");
        // The id is answered in upper case, so ab12 becomes AB12.
        assertEquals("AB12", bridge.get("device", "device_id"));
        // build is the version code 1867, and version answers 11, while the package test lists the
        // full version name 11.0.1.
        assertEquals("1867", bridge.get("device", "build"));
        assertEquals("11", bridge.get("device", "version"));
        assertEquals(Build.SERIAL.toUpperCase(), bridge.get("device", "serial_id"));
        // device_mac is a JSON array, so only its opening bracket is checked.
        assertTrue(bridge.get("device", "device_mac").startsWith("["));
        assertEquals("Robolectric", bridge.get("device", "device_name"));
        assertEquals(System.getProperty("os.arch"), bridge.get("device", "device_abi"));
        // diagonal depends on the simulated screen, so the test only checks that it is positive.
        assertTrue(Double.parseDouble(bridge.get("device", "diagonal")) > 0);
        assertEquals("1", bridge.get("device", "isBeta"));
        assertEquals("0", bridge.get("device", "isTV"));
        // Not a supported handheld here (no touchscreen or camera), so isStb answers 1.
        assertEquals("1", bridge.get("device", "isStb"));
        // Switching the UI mode to television makes isTV answer 1 on the next read, so the answer
        // is computed on each call.
        shadowOf((UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals("1", bridge.get("device", "isTV"));
        // An unknown key answers the empty string instead of failing.
        assertEquals("", bridge.get("device", "nothing"));
    }

    @Test
    public void settingsAreKeptInTheSharedPreferences() {
        // An unset setting answers the empty string, or the default when one is given.
        assertEquals("", bridge.get("settings", "volume"));
        assertEquals("5", bridge.get("settings", "volume", "5"));
        assertFalse(bridge.has("settings", "volume"));

        bridge.set("settings", "volume", "7");
        // The value is stored under the same key in the default shared preferences.
        assertEquals("7", PreferenceManager.getDefaultSharedPreferences(activity).getString("volume", null));
        assertEquals("7", bridge.get("settings", "volume", "5"));
        assertTrue(bridge.has("settings", "volume"));
        // methods lists the stored keys as a JSON array.
        assertEquals("[\"volume\"]", bridge.methods("settings"));

        // A set with no value removes the key, so the default comes back and the key list is
        // empty.
        bridge.set("settings", "volume");
        assertEquals("5", bridge.get("settings", "volume", "5"));
        assertEquals("[]", bridge.methods("settings"));
        assertEquals("", bridge.get("settings", ""));
    }
}
