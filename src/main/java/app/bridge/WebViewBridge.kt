package app.bridge

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.util.Log
import android.webkit.WebView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.core.content.ContextCompat

import com.privibex.plugin.MainActivity
import com.loopj.android.http.SyncHttpClient
import com.loopj.android.http.TextHttpResponseHandler

import cz.msebera.android.httpclient.Header
import cz.msebera.android.httpclient.entity.ByteArrayEntity

import java.io.File
import java.io.IOException

import json.ApiManager

import app.util.DeviceInfo
import app.util.SystemUtils

import com.google.gson.annotations.SerializedName

class WebViewBridge(private val activity: MainActivity, private val webView: WebView) : ApiManager() {

    var canFinish: Boolean = true
        set(canFinish) {
            Log.d(name, "setCanFinish $canFinish")
            field = canFinish
        }

    private var wakeLock: PowerManager.WakeLock? = null

    override fun getName() = "system"

    fun callPhone(phoneNumber: String) {
        activity.runOnUiThread { startCallIntent(phoneNumber, this) }
    }

    fun clearCache() {
        Log.d(name, "clearCache")
        webView.clearCache(true)
    }

    fun finish() {
        activity.runOnUiThread { finishActivity(this) }
    }

    fun systemSettings() {
        activity.runOnUiThread { openSettingsIntent(this) }
    }

    fun openUrl(url: String?) {
        activity.runOnUiThread { openUrlIntent(url, this) }
    }

    private fun share(text: String) {
        activity.runOnUiThread { sendShareIntent(text, this) }
    }


    // Posts the device info synchronously; the handler fills in the response
    fun postSync(url: String): WebViewBridge.Response {
        val syncHttpClient = SyncHttpClient()
        val response = Response()
        val byteArrayEntity = ByteArrayEntity(DeviceInfo.getSystemInfo())
        syncHttpClient.post(activity, url, byteArrayEntity, "text/plain", PostResponseHandler(response, this))
        return response
    }


    fun postReport(url: String): String {
        return toJson(postSync(url))
    }

    fun setScreenLock(keepScreenOn: Boolean) {
        Log.d(name, "setScreenLock = $keepScreenOn")
        if (wakeLock == null) {
            wakeLock = (activity.getSystemService("power") as PowerManager).newWakeLock(PowerManager.FULL_WAKE_LOCK, name)
        }
        if (keepScreenOn) {
            wakeLock?.acquire()
        } else {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
            wakeLock = null
        }
    }

    override fun onCreate() {
        setScreenLock(true)
    }

    override fun onDestroy() {
        setScreenLock(false)
    }

    override fun getMethods(): List<String>? {
        return actions
    }

    fun showVersion() {
        showAlert("11.0.1.1867")
    }

    fun showAlert(msg: String?) {
        activity.runOnUiThread { showToast(msg, this) }
    }

    fun update(url: String) {
        Log.d(name, "update: $url")
        Thread { downloadUpdate(url, this) }.start()
    }

    override fun handleGet(method: String?, path: String?): String? {
        return when {
            method == "canFinish" -> valueToString(canFinish)
            method == "sendReport" && path != null -> postReport(path)
            else -> emptyString
        }
    }

    data class Response(
        @field:SerializedName("code")
        var code: Int = 0,

        @field:SerializedName("message")
        var message: String? = null
    )

    override fun handleHas(method: String?, path: String?): Boolean {
        return method == null || actions.contains(method)
    }

    override fun handleSet(method: String?, path: String?) {
        when {
            method == "clearCache" -> clearCache()
            method == "systemSettings" -> systemSettings()
            method == "finish" -> finish()
            method == "showVersion" -> showVersion()
            method == "update" && path != null -> update(path)
            method == "canFinish" && path != null -> {
                canFinish = isTrue(path)
            }
            method == "alert" && path != null -> showAlert(path)
            method == "openUrl" && path != null -> openUrl(path)
            method == "share" && path != null -> share(path)
            method == "call" && path != null -> callPhone(path)
        }
    }

    private class PostResponseHandler(
        private val response: Response,
        private val bridge: WebViewBridge
    ) : TextHttpResponseHandler() {

        override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable) {
            response.code = 2
            response.message = throwable.message
        }

        override fun onSuccess(statusCode: Int, headers: Array<Header>, responseString: String) {
            response.code = if (statusCode == 200) 0 else 1
            response.message = responseString
            bridge.showAlert("Report sent")
        }
    }

    companion object {
        private val actions = listOf(
            "update", "clearCache", "canFinish", "sendStatus", "sendReport",
            "alert", "openUrl", "systemSettings", "share", "finish", "call", "showVersion"
        )

        private fun openUrlIntent(url: String?, bridge: WebViewBridge) {
            val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
            bridge.activity.startActivity(intent)
        }

        private fun openSettingsIntent(bridge: WebViewBridge) {
            bridge.activity.startActivity(Intent("android.settings.SETTINGS"))
        }

        private fun finishActivity(bridge: WebViewBridge) {
            bridge.activity.finish()
        }

        // Places the call only when the CALL_PHONE permission is granted
        private fun startCallIntent(phoneNumber: String, bridge: WebViewBridge) {
            val intent = Intent("android.intent.action.CALL")
            intent.data = SystemUtils.buildTelUri(phoneNumber)
            if (ContextCompat.checkSelfPermission(bridge.activity, "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {
                return
            }
            bridge.activity.startActivity(intent)
        }

        private fun sendShareIntent(text: String, bridge: WebViewBridge) {
            val intent = Intent()
            intent.action = "android.intent.action.SEND"
            intent.putExtra("android.intent.extra.TEXT", text)
            intent.type = "text/plain"
            bridge.activity.startActivity(intent)
        }

        private fun showToast(msg: String?, bridge: WebViewBridge) {
            if (msg != null && msg.isNotEmpty()) {
                Toast.makeText(bridge.activity, msg, Toast.LENGTH_LONG).show()
            }
        }

        // Downloads the APK while reporting progress, then starts the package installer
        private fun downloadUpdate(urlUpdate: String, bridge: WebViewBridge) {
            val apkFile: File?
            try {
                apkFile = SystemUtils.downloadFile(urlUpdate, "plugin.apk") { progressPercent ->
                    bridge.activity.runOnUiThread { reportProgress(bridge, progressPercent) }
                }
                bridge.activity.runOnUiThread { notifyUpdateComplete(bridge) }
            } catch (e: IOException) {
                e.printStackTrace()
                bridge.activity.runOnUiThread { notifyUpdateError(bridge) }
                return
            }
            try {
                val apkUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(bridge.activity, "com.privibex.plugin", apkFile!!)
                } else {
                    Uri.fromFile(apkFile)
                }
                val installIntent = Intent("android.intent.action.VIEW")
                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive")
                installIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                installIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                bridge.activity.startActivity(installIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun reportProgress(bridge: WebViewBridge, progress: Int) {
            bridge.callback.onMessage("update", "progress", progress)
        }

        private fun notifyUpdateComplete(bridge: WebViewBridge) {
            bridge.callback.onMessage("update", "complete")
        }

        private fun notifyUpdateError(bridge: WebViewBridge) {
            bridge.callback.onMessage("update", "error")
        }
    }


}
