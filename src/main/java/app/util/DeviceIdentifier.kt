/*
 * Decides whether the running device counts as supported by combining the UI mode check with
 * feature lookups on the package manager, all reached through the application instance.
 * isSupportedDevice rejects television mode first. It then requires touch and camera, at least one
 * motion sensor, and no HDMI CEC feature. checkFeatures logs the first feature that breaks a
 * requirement, while logSystemFeatures only writes every reported feature to the debug log.
 */
package app.util

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.util.Log
import com.privibex.plugin.MainApplication

// Whether or not the device is supported
object DeviceIdentifier {
    /**
     * Stops at the first feature whose presence differs from expectedValue, so only that one
     * feature is logged; an empty array returns true.
     */
    private fun checkFeatures(features: Array<String>, expectedValue: Boolean): Boolean {
        features.forEach {
            val featureValue = MainApplication.getInstance().packageManager.hasSystemFeature(it)
            if (featureValue != expectedValue) {
                Log.d("TBPlayer/IdentifyDevice", "$it is ${!expectedValue} (need $expectedValue)")
                return false
            }
        }
        return true
    }

    // Must have touchscreen
    // Must have camera
    // Must have gyroscope or accelerometer
    // Must not have television support
    // Must not have CEC (HDMI Control)
    fun isSupportedDevice(): Boolean {
        return !isTelevision() &&
                checkFeatures(arrayOf(
                    PackageManager.FEATURE_TOUCHSCREEN,
                    PackageManager.FEATURE_CAMERA
                ), true) &&
                (checkFeatures(arrayOf(PackageManager.FEATURE_SENSOR_GYROSCOPE), true) ||
                        checkFeatures(arrayOf(PackageManager.FEATURE_SENSOR_ACCELEROMETER), true)
                ) &&
                checkFeatures(arrayOf("android.hardware.hdmi.cec"), false)
    }

    /**
     * True only when the current UI mode type is television; other mode types count as not
     * television.
     */
    fun isTelevision(): Boolean {
        val uiModeManager = MainApplication.getInstance().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    fun logSystemFeatures() {
        val packageManager = MainApplication.getInstance().packageManager
        packageManager.systemAvailableFeatures.forEach {
            Log.d("TBPlayer/IdentifyDevice", "${it.name} is enabled")
        }
    }
}
