/*
 * Collects device, app and file helpers in one shared object, most of them reading from the
 * application instance obtained through MainApplication. downloadFile streams an HTTP body to a
 * file whose location comes from getOutputFile and openOutputStream. Both of those prefer the
 * external storage directory and use fileInside to keep the name within it. The identity helpers
 * turn platform values into strings, and the rest cover shell commands, screen metrics, tel URIs,
 * array prepending and permission requests. The shared Gson field turns the MAC list into JSON.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.privibex.plugin.MainApplication
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL
import java.util.Collections
import java.util.Locale

object SystemUtils {
    /**
     * Lets Java callers reach the object through a static field named instance.
     */
    @JvmField val instance = this

    val gson = Gson()

    @Throws(IOException::class)
    fun downloadFile(fileUrl: String, fileName: String, progressCallback: (Int) -> Unit): File {
        val download = URL(fileUrl).openConnection() as HttpURLConnection
        download.requestMethod = "GET"
        download.doInput = true
        download.connect()

        // Recieve file from request
        val outputFile = getOutputFile(fileName)
        val outputStream = openOutputStream(fileName)
        val inputStream = download.inputStream

        var bytesCopied = 0
        // Don't allow spamming the UI every time we copy a buffer full to the file
        var percentDownloaded = 0

        val buffer = ByteArray(1024)
        val fileLength = download.contentLength

        var bufLength: Int
        while (inputStream.read(buffer).also { bufLength = it } != -1) {
            outputStream.write(buffer, 0, bufLength)

            // Report copy progress
            bytesCopied += bufLength
            // The percentage is computed as Long so that bytesCopied * 100 cannot overflow Int.
            // With a content length of 2048, the first 1024-byte read gives 50 and fires the
            // callback, so the callback fires at most once per whole percent.
            val newPercentage = (bytesCopied.toLong() * 100 / fileLength).toInt()
            if (newPercentage > percentDownloaded) {
                percentDownloaded = newPercentage
                progressCallback(newPercentage)
            }
        }

        outputStream.close()
        inputStream.close()
        return outputFile
    }

    /**
     * Starts one sh process and writes each command on its own line, then writes exit so the shell
     * ends and readBytes reaches end of stream. It then waits for the process. Only standard
     * output is returned; IO or interrupt failures are logged and give null.
     */
    fun runShellCommands(vararg commands: String): ByteArray? {
        try {
            val process = Runtime.getRuntime().exec("sh")
            val ins = process.inputStream
            val os = process.outputStream
            val dos = DataOutputStream(os)

            commands.forEach {
                // trimIndent drops the leading and trailing blank lines and the four-space indent,
                // so a command cmd is written as cmd followed by a newline.
                val commandLine =
                    "\n    $it\n    \n    ".trimIndent()
                dos.writeBytes(commandLine)
            }

            dos.writeBytes("exit\n")
            dos.flush()
            val output = ins.readBytes()
            process.waitFor()

            return output
        } catch (e: IOException) {
            Log.e("TBPlayer/Utils", e.message!!)
        } catch (e: InterruptedException) {
            Log.e("TBPlayer/Utils", e.message!!)
        }

        return null
    }

    val androidId: String
        get() {
            // Reads the ANDROID_ID key and uppercases it with the default locale.
            val id = Settings.System.getString(MainApplication.getInstance()!!.contentResolver,
                Settings.Secure.ANDROID_ID)
            return id.uppercase(Locale.getDefault())
        }

    fun getDensity(activity: Activity): Float {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.density
    }

    fun getCpuArch(): String? {
        return System.getProperty("os.arch")
    }

    fun getMacAddresses(): String {
        val macs = ArrayList<String>()
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            interfaces.forEach {
                val mac = it.hardwareAddress
                // Keeps only physical interfaces that are not loopback or point-to-point and have
                // a hardware address. Each byte prints as two uppercase hex digits, so bytes 00 1A
                // FF give 001AFF. If enumeration throws, the addresses collected so far are still
                // returned as a JSON array, which may be empty.
                if (!(it.isVirtual || it.isLoopback || it.isPointToPoint) && mac != null) {
                    val sb = StringBuilder()
                    mac.forEach {
                        sb.append(String.format("%02X", it))
                    }
                    macs.add(sb.toString())
                }
            }
        } catch (e: Exception) {
            // Ignore
        }
        return gson.toJson(macs)
    }

    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The check is case-sensitive and uses only the model when it already includes the
        // manufacturer. Manufacturer abc with model X1 gives Abc X1, and model abc X1 also gives
        // Abc X1.
        return if (model.contains(manufacturer)) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    fun getScreenSizeInches(activity: Activity): Double {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getRealMetrics(metrics)

        // Uses real metrics and the dpi of each axis to get inches. A screen of 1080 by 1920
        // pixels at 420 dpi measures about 2.57 by 4.57, giving a diagonal near 5.24.
        val x = metrics.widthPixels / metrics.xdpi
        val y = metrics.heightPixels / metrics.ydpi

        return Math.sqrt((x * x + y * y).toDouble())
    }

    fun getExternalStorageDir(): File? {
        // Returns the external storage root and creates it if it is missing; it returns null only
        // when the directory neither exists nor can be created.
        val packageDir = Environment.getExternalStorageDirectory()

        // Make sure directory exists
        if (packageDir.exists() || packageDir.mkdirs()) {
            return packageDir
        }

        return null
    }

    fun getOutputFile(fileName: String): File {
        // Create output file
        val packageDir = getExternalStorageDir()
        // Falls back to the app's private file path when there is no external directory or when
        // the name would resolve outside it.
        val outputFile = if (packageDir == null) null else fileInside(packageDir, fileName)
        return outputFile ?: MainApplication.getInstance().getFileStreamPath(fileName)
    }

    private fun fileInside(dir: File, fileName: String): File? {
        val base = dir.absoluteFile.normalize()
        val file = File(base, fileName).normalize()
        // Both paths are normalized first, so a name such as ../x that climbs out of dir gives
        // null. A name like . that resolves to dir itself also gives null.
        return if (file != base && file.startsWith(base)) file else null
    }

    @Throws(FileNotFoundException::class)
    fun openOutputStream(fileName: String): FileOutputStream {
        // Create output file
        val packageDir = getExternalStorageDir()

        // Picks the directory the same way getOutputFile does. A name that escapes the external
        // directory throws FileNotFoundException instead of falling back.
        return if (packageDir == null) {
            // Could not make the directory
            MainApplication.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE)
        } else {
            FileOutputStream(fileInside(packageDir, fileName) ?: throw FileNotFoundException(fileName))
        }
    }

    val serialNumber: String
        get() = Build.SERIAL.uppercase(Locale.getDefault())

    val userAgent: String?
        get() = System.getProperty("http.agent")

    /**
     * Joins the shortened version name and the version code, so name 3.2.1 with code 42 gives
     * 3.42.
     */
    val versionString: String
        get() = "${getVersionName()}.${getVersionCode()}"

    fun getVersionCode(): Int {
        try {
            val context = MainApplication.getInstance()
            return context.packageManager
                .getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            // Ignore
        }
        // Zero is returned when the package lookup fails.
        return 0
    }

    fun getVersionName(): String {
        // Default
        val version = "0.0"

        var longVersionName: String
        try {
            val context = MainApplication.getInstance()
            longVersionName = context.packageManager
                .getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // 0.0 is returned only when the package lookup fails.
            return version
        }

        try {
            // Keeps only the part before the first dot, so 3.2.1 becomes 3. With no dot, indexOf
            // gives -1 and substring throws, so the full name is returned.
            return longVersionName.substring(0, longVersionName.indexOf('.'))
        } catch (e: IndexOutOfBoundsException) {
            // If something goes wrong, just return the long version name
        }
        return longVersionName
    }

    private fun capitalize(s: String?): String {
        if (s == null || s.isEmpty()) {
            return ""
        }
        val first = s[0]
        // Only the first character is changed and the rest is kept as it is; null or empty input
        // gives an empty string.
        if (Character.isUpperCase(first)) {
            return s
        } else {
            return Character.toUpperCase(first) + s.substring(1)
        }
    }

    fun buildTelUri(phoneNumber: String): Uri {
        return phoneNumber.let {
            var telUrl = ""

            // The tel: prefix is added unless the text already contains it somewhere. Every # is
            // percent-encoded as %23 and all other characters are kept, so *123# becomes
            // tel:*123%23.
            if (!phoneNumber.contains("tel:")) {
                telUrl = "tel:"
            }

            phoneNumber.toCharArray().forEach { phoneNumber ->
                telUrl += when (phoneNumber) {
                    '#' -> Uri.encode("#")
                    else -> phoneNumber.toString()
                }
            }
            Uri.parse(telUrl)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> prependArray(originalArray: Array<T>, vararg itemsToAdd : Any?): Array<T> {
        // copyOf pads the new slots with null. The first arraycopy then shifts the originals right
        // within the same array, and the items fill the front. For [a, b] with x, the steps are
        // [a, b, null], then [a, a, b], then [x, a, b]. Each item must fit the array's runtime
        // element type, or the copy throws ArrayStoreException.
        val newArray = originalArray.copyOf(originalArray.size + itemsToAdd.size)
        System.arraycopy(newArray, 0, newArray, itemsToAdd.size, originalArray.size)
        System.arraycopy(itemsToAdd, 0, newArray, 0, itemsToAdd.size)

        return newArray as Array<T>
    }

    /**
     * Asks only for the permissions not yet granted and skips the request when all are granted.
     * Because activity!! is used, activity must be non-null whenever permissions is non-empty.
     */
    fun requestPermissions(activity: Activity?, permissions: List<String>, requestCode: Int) {
        val permissionsToRequest = ArrayList<String>()

        // Narrow the list to only permissions we don't have
        permissions.forEach {
            if (ContextCompat.checkSelfPermission(activity!!, it) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(it)
            }
        }

        // Request any permissions we need
        if (permissionsToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity!!,
                permissionsToRequest.toTypedArray(), requestCode)
        }
    }
}
