/*
 * Lets script fetch a URI either synchronously, returning the body as a string, or asynchronously
 * through HttpFetcher, with the result delivered as an event. handleGet picks the mode from the
 * name "sync" or "async", while handleSet only starts async requests and discards the returned id.
 * An async request is JSON parsed into RequestData; when it completes, the result is posted to the
 * UI thread and handed to the callback with the script function named in the request.
 */
package app.bridge

import com.privibex.plugin.MainActivity
import app.util.HttpFetcher
import app.util.SystemUtils
import json.ApiManager
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import android.net.Uri

class RequestBridge(private val activity: MainActivity) : ApiManager() {
    private val tag = "request"

    override fun getName(): String {
        return tag
    }

    /**
     * Built from the async request JSON: id tags the response, uri is fetched, func names the
     * script function to call.
     */
    class RequestData(private val id: String, private val uri: String, private val func: String) {

        fun getFunc(): String {
            return func
        }

        fun getId(): String {
            return id
        }

        fun getUri(): String {
            return uri
        }
    }

    private fun requestAsync(value: String): String {
        val data = fromJson(value, RequestData::class.java)

        HttpFetcher.instance.fetch(data.getUri(), data.getId()) { id, result ->
            activity.runOnUiThread {
                // The event name carries the id, e.g. id "7" gives "response:7"; nothing is sent
                // when no callback is set.
                callback?.onEvent(data.getFunc(), "response:$id", result) }
            }

        // Returns the id at once, before the fetch finishes, so script can match the later
        // response.
        return data.getId()
    }

    /**
     * "file" schemes are read through the content resolver, "https" through HttpsURLConnection,
     * and anything else through a plain URLConnection, both network cases with the app's
     * User-Agent. The body is copied in 1024-byte chunks until read returns -1. An IOException
     * yields the empty string.
     */
    private fun requestSync(uri: String): String {
        try {
            val parsedUri = Uri.parse(uri)
            val stream = ByteArrayOutputStream()
            var inp : InputStream? = null

            inp = if(parsedUri.scheme!!.startsWith("file"))
                activity.contentResolver.openInputStream(parsedUri)
            else if(parsedUri.scheme!!.startsWith("https")) {
                val con = URL(uri).openConnection() as HttpsURLConnection
                con.setRequestProperty("User-Agent", SystemUtils.instance.userAgent)
                BufferedInputStream(con.inputStream)
            }
            else {
                val con = URL(uri).openConnection()
                con.setRequestProperty("User-Agent", SystemUtils.instance.userAgent)
                BufferedInputStream(con.inputStream)
            }

            val buf = ByteArray(1024)

            // The content resolver can return null instead of a stream; this gives an empty body.
            if(inp == null)
                return ""

            while(true) {
                val len = inp.read(buf)
                if(len == -1)
                    break

                stream.write(buf, 0, len)
            }

            inp.close()

            return stream.toString()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return emptyString
    }

    override fun handleGet(name: String?, value: String?): String {
        // For "sync" the value is the URI itself; for "async" it is the request JSON.
        if(name != null && value != null) {
            if(name == "sync") {
                return requestSync(value)
            }
            else if (name == "async") {
                return requestAsync(value)
            }
        }

        return emptyString
    }

    override fun handleHas(name: String?, value: String?) : Boolean {
        // A null name counts as supported, as in PlayerBridge.
        return name == null || supportedMethods.contains(name)
    }

    override fun handleSet(name: String?, value: String?) {
        if (name == "async" && value != null)
            requestAsync(value)
    }

    override fun getMethods(): List<String> {
        return supportedMethods
    }

    companion object {
        private val supportedMethods = listOf("async", "sync")
    }
}
