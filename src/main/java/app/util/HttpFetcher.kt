package app.util

import java.net.URL

// Reads an address off the UI thread and hands the request id and the body to the callback
object HttpFetcher {
    @JvmField val instance = this

    fun fetch(uri: String, id: String, callback: (String, String) -> Unit) {
        Thread {
            val result = try {
                val connection = URL(uri).openConnection()
                connection.setRequestProperty("User-Agent", SystemUtils.userAgent)
                connection.getInputStream().use { it.readBytes().toString(Charsets.UTF_8) }
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
            callback(id, result)
        }.start()
    }
}
