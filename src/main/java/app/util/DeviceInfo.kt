/*
 * Collects the device name, ids, MAC addresses, CPU architecture and version string into an
 * insertion-ordered map, so the JSON keys keep that order, and returns it as UTF-8 bytes.
 */
package app.util

// The device's information, sent as the body of a report
object DeviceInfo {
    fun getSystemInfo(): ByteArray {
        val info = linkedMapOf(
            "device_name" to SystemUtils.getDeviceName(),
            "device_id" to SystemUtils.androidId,
            "serial_id" to SystemUtils.serialNumber,
            "device_mac" to SystemUtils.getMacAddresses(),
            "device_abi" to SystemUtils.getCpuArch(),
            "version" to SystemUtils.versionString)
        return SystemUtils.gson.toJson(info).toByteArray(Charsets.UTF_8)
    }
}
