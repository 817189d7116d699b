/*
 * Drives an embedded WebView panel that sits in a container view with back, forward and close
 * buttons, and exposes it to a bridge through the keys url, position, visible and history. Setters
 * post their work to the UI thread of the Activity found by walking the WebView's context chain.
 * The url, position and history getters run a FutureTask on that thread and block until it
 * answers. Positions cross the bridge in unscaled units; they are multiplied by scale when applied
 * and divided by it when read. loadUrl raises clearHistoryPending and the WebViewClient lowers it
 * once the page finishes, so each newly loaded URL starts a fresh history.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import com.google.gson.annotations.SerializedName
import com.privibex.plugin.R
import json.ApiManager
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

class WebViewPlugin : ApiManager {
    /**
     * Panel geometry in bridge units, read and written as JSON under the serialized names shown;
     * applyPosition turns it into pixel margins and size.
     */
    data class Position(
            @SerializedName("left") var left: Int = 0,
            @SerializedName("top") var top: Int = 0,
            @SerializedName("height") var height: Int = 0,
            @SerializedName("width") var width: Int = 0)

    private var pluginName : String
    private var webView : WebView
    private var backButton : ImageButton
    private var forwardButton : ImageButton
    private var closeButton : ImageButton
    private var container : View
    private var position = Position()
    /**
     * Set on the UI thread by loadUrl and consumed by the next onPageFinished.
     */
    private var clearHistoryPending = false
    /**
     * Factor between bridge units and layout pixels; the constructor replaces 1.0 with the
     * WebView's scale, and setScale can override it later.
     */
    private var scale = 1.0f

    constructor(mView:View) {
        pluginName = "extend"
        container = mView
        webView = mView.findViewById(R.id.extend_webview)
        backButton = mView.findViewById(R.id.extend_button_back)
        forwardButton = mView.findViewById(R.id.extend_button_forward)
        closeButton = mView.findViewById(R.id.extend_button_close)
        scale = 1.0f

        backButton.setOnClickListener {
            onBackClicked()
        }
        forwardButton.setOnClickListener {
            onForwardClicked()
        }
        closeButton.setOnClickListener {
            onCloseClicked()
        }

        webView.webViewClient = object: WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // A freshly loaded URL starts with an empty history
                if (clearHistoryPending) {
                    clearHistoryPending = false
                    view.clearHistory()
                }
                // Button state is refreshed only when a page finishes, and a disabled button is
                // dimmed to half opacity.
                backButton.isEnabled = webView.canGoBack()
                backButton.alpha = if (webView.canGoBack()) 1.0f else 0.5f
                forwardButton.isEnabled = webView.canGoForward()
                forwardButton.alpha = if (webView.canGoForward()) 1.0f else 0.5f
                super.onPageFinished(view, url)
            }
        }
        webView.settings.javaScriptEnabled = true
        scale = webView.scale
    }

    fun getScale(): Float {
        return scale
    }

    fun setScale(scl: Float) {
        scale = scl
    }

    private fun onBackClicked() {
        if (webView.canGoBack()) {
            webView.goBack()
        }
    }

    private fun onForwardClicked() {
        if (webView.canGoForward()) {
            webView.goForward()
        }
    }
    private fun onCloseClicked() {
        // Closing only clears history and hides the container; the current page is not unloaded.
        webView.clearHistory()
        setContainerVisible(false)
    }

    override fun getName(): String {
        return pluginName
    }

    override fun getMethods(): List<String> {
        return supportedKeys
    }

    /**
     * Walks the ContextWrapper chain to the hosting Activity. When there is none, UI work is
     * skipped and getters return emptyString.
     */
    private fun findActivity(): Activity? {
        var context: Context? = webView.context
        while (context is ContextWrapper) {
            if (context is Activity) {
                return context
            }
            context = context.baseContext
        }
        return null
    }

    private fun getCurrentUrl(): String {
        return computeHistory("url")
    }

    // Queries the WebView on the UI thread and waits for the answer
    private fun computeHistory(action: String): String {
        val activity = findActivity()?:return emptyString

        // The lookups run on the UI thread because WebView methods must be called there; for
        // example, action back on a page with earlier entries yields valueToString(true).
        val currentTask = FutureTask (Callable {
            when (action) {
                "back" -> valueToString(webView.canGoBack())
                "forward" -> valueToString(webView.canGoForward())
                "url" -> webView.url ?: emptyString
                else -> emptyString
            }
        })

        activity.runOnUiThread(currentTask)
        try {
            // get() blocks the calling thread until the UI thread has run the task.
            return currentTask.get()
        } catch (ex: ExecutionException) {
            ex.printStackTrace()
        } catch (ex: InterruptedException) {
            ex.printStackTrace()
        }
        // A failure, an interruption or an unknown action all return emptyString.
        return emptyString
    }

    private fun readPosition(): String {
        val activity = findActivity()?:return emptyString

        val currentTask = FutureTask(Callable {
            // If the parent is not a FrameLayout the cast throws, and get() rethrows that as
            // ExecutionException, which ends in emptyString.
            val params = container.layoutParams as FrameLayout.LayoutParams
            // Reading also overwrites the stored position with the values just computed, so a
            // later applyPosition reuses them.
            position = Position()
            // Division truncates toward zero, so with scale 1.5, setting left 7 gives leftMargin
            // 10, which reads back as 6.
            position.left = (params.leftMargin / getScale()).toInt()
            position.top = (params.topMargin / getScale()).toInt()
            position.width = (params.width / getScale()).toInt()
            position.height = (params.height / getScale()).toInt()
            toJson(position)
        })
        activity.runOnUiThread(currentTask)
        try {
            return currentTask.get() ?: emptyString
        } catch (ex: ExecutionException) {
            ex.printStackTrace()
        } catch (ex: InterruptedException) {
            ex.printStackTrace()
        }
        return emptyString
    }

    private fun isContainerVisible(): Boolean {
        return container.visibility == View.VISIBLE
    }

    private fun navigateHistory(action: String) {
        // Unknown actions are ignored, and nothing happens when there is no hosting Activity.
        findActivity()?.runOnUiThread {
            when (action) {
                "back" -> {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    }
                }
                "forward" -> {
                    if (webView.canGoForward()) {
                        webView.goForward()
                    }
                }
            }
        }
    }
    private fun updatePosition(value: String) {
        // The JSON is parsed on the calling thread; only the layout change is posted to the UI
        // thread.
        position = fromJson(value, Position::class.java)
        applyPosition()
    }
    private fun loadUrl(value: String) {
        findActivity()?.runOnUiThread {
            // The argument false clears only the in-memory cache, not the files on disk.
            webView.clearCache(false)
            // Raised before loadUrl so that the onPageFinished of this load sees it and clears the
            // history left by the previous URL.
            clearHistoryPending = true
            webView.loadUrl(value)
        }
    }

    private fun setContainerVisible(visible : Boolean) {
        findActivity()?.runOnUiThread {
            container.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    private fun applyPosition() {
        findActivity()?.runOnUiThread {
            val params = container.layoutParams as FrameLayout.LayoutParams
            // For example, with scale 2.0 a position with left 10 and width 300 gives a leftMargin
            // of 20 and a width of 600 pixels.
            params.leftMargin = (position.left * scale).toInt()
            params.width = (position.width * scale).toInt()
            params.height = (position.height * scale).toInt()
            params.topMargin = (position.top * scale).toInt()
            container.layoutParams = params
        }
    }
    override fun handleHas(action: String?, value: String?): Boolean {
        // A null action is answered true, as is any listed key.
        return action == null || supportedKeys.contains(action)
    }
    override fun handleGet(action: String?, value: String?): String {
        return when {
            "position" == action -> readPosition()
            "visible" == action -> valueToString(isContainerVisible())
            "url"  == action -> getCurrentUrl()
            "history" == action && value != null -> computeHistory(value)
            else -> emptyString
        }
    }

    override fun handleSet(action: String?, value: String?) {
        // Every set needs a non-null value; other keys or a null value do nothing, and history
        // acts only on back or forward.
        when {
            "visible" == action && value != null -> setContainerVisible(isTrue(value))
            "position" == action && value != null -> updatePosition(value)
            "url" == action && value != null -> loadUrl(value)
            "history" == action && value != null -> navigateHistory(value)
        }
    }

    companion object {
        private val supportedKeys = listOf("url", "position", "visible", "history")
    }
}
