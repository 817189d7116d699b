/*
 * Answers read-only device and app queries, registered as "device". Each key in handleGet maps to
 * one call on SystemUtils or DeviceIdentifier, and booleans and numbers are turned into strings so
 * that every answer is text. Unknown keys, a null key or a null CPU architecture give the shared
 * empty string, and handleSet ignores all writes.
 */
package app.bridge;

import com.privibex.plugin.MainActivity;

import java.util.List;

import json.ApiManager;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

import app.util.DeviceIdentifier;
import app.util.SystemUtils;

public final class DeviceHandler extends ApiManager {
    private static final List<String> keys;
    private final MainActivity activity;
    private final String name;

    public static final DeviceCompanion Companion;

    public DeviceHandler(MainActivity mActivity) {
        super();
        this.activity = mActivity;
        this.name = "device";
    }

    static {
        // Eleven keys that handleHas accepts and getMethods reports; handleGet answers each of
        // them.
        keys = ArraysKt.asList(new String[]{"build", "serial_id", "device_id", "device_mac", "device_name", "device_abi", "diagonal", "version", "isStb", "isBeta", "isTV"});
        Companion = new DeviceCompanion(null);
    }

    @Override
    public String handleGet(String key, String value) {
        if (key != null) {
            switch (key) {
                case "device_name":
                    return SystemUtils.instance.getDeviceName();
                case "isBeta":
                    // Always reports true, whatever the device.
                    return this.valueToString(Boolean.TRUE);
                case "serial_id":
                    return SystemUtils.instance.getSerialNumber();
                case "diagonal":
                    // Screen diagonal in inches, computed from the activity's display; for
                    // example, 5.5 becomes "5.5".
                    return String.valueOf(SystemUtils.instance.getScreenSizeInches(this.activity));
                case "isTV":
                    return this.valueToString(DeviceIdentifier.INSTANCE.isTelevision());
                case "device_id":
                    return SystemUtils.instance.getAndroidId();
                case "build":
                    return String.valueOf(SystemUtils.instance.getVersionCode());
                case "isStb":
                    // Inverted: a device that DeviceIdentifier does not count as supported is
                    // reported as a set-top box.
                    return this.valueToString(!DeviceIdentifier.INSTANCE.isSupportedDevice());
                case "version":
                    return SystemUtils.instance.getVersionName();
                case "device_abi":
                    String cpuArch = SystemUtils.instance.getCpuArch();
                    // A null architecture breaks out of the switch and reaches the empty-string
                    // return below.
                    if (cpuArch == null) {
                        break;
                    }
                    return cpuArch;
                case "device_mac":
                    return SystemUtils.instance.getMacAddresses();
                default:
                    break;
            }
        }

        return getEmptyString();
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean handleHas(String key, String value) {
        // A null key counts as supported.
        return key == null || keys.contains(key);
    }

    @Override
    public List<String> getMethods() {
        return keys;
    }

    /**
     * No key is writable, so every set is ignored.
     */
    @Override
    public void handleSet(String key, String value) {
    }

    public static final class DeviceCompanion {
        private DeviceCompanion() {
        }

        public DeviceCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
