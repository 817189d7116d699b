/*
 * Exposes a video player to script in a web view through string-named get and set calls. handleSet
 * and handleGet move work onto the UI thread, where applySetting runs commands and getProperty
 * answers queries, both chosen by name. Playback goes through a VideoLayout (an ExoVideoPlayer)
 * whose callbacks make the web view transparent while a source is loaded and forward player events
 * to the script function set by "event". The previewShown and pendingUrl state decides whether
 * "play" or "playPreview" reuses the loaded URL or reloads it. Script coordinates are scaled by
 * the web view scale or the display density.
 */
package app.bridge

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import com.google.android.exoplayer2.ui.PlayerView
import com.privibex.plugin.ExWebView
import com.privibex.plugin.MainActivity
import app.player.ExoVideoPlayer
import app.player.PlayerCallback
import app.player.VideoLayout
import app.util.SystemUtils
import json.ApiManager
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

/**
 * Also receives the player's callbacks (PlayerCallback) and the activity lifecycle calls from
 * ApiManager.
 */
class PlayerBridge(
    private val activity: MainActivity,
    private val webView: ExWebView,
    private val playerView: PlayerView) : ApiManager(), PlayerCallback {
    private val logTag = "player"

    private var player : VideoLayout
    private var fullscreen = false
    /**
     * True while the player view is in front of the web view for a preview.
     */
    private var previewShown = false
    private var allowBackground  = false
    private var lastUrl : String? = null
    /**
     * URL last handed to loadAndPlay; set to an empty string rather than null by stop and
     * stopPreview, so it then matches no real URL.
     */
    private var pendingUrl : String? = null
    /**
     * Name of the script function that receives player events; stays null until an "event" setting
     * arrives.
     */
    private var eventFunction : String? = null
    /**
     * Factor between script coordinates and pixels, used by setSize and its inverse getSizeJson.
     */
    private var scale = 1.0f

    init {
        player = ExoVideoPlayer(activity, playerView, this)
        // Starts from the web view's own scale; a later setScale overrides it.
        scale = webView.scale
    }

    override fun onEnd() {
        // Makes the web view opaque again once playback ends and forgets the URL.
        webView.setTransparent(false)
        lastUrl = null
    }

    override fun onSourceLoaded() {
        webView.setTransparent(true)
    }
    /**
     * Events are dropped and only logged until eventFunction is set; otherwise the script function
     * gets data together with the player's source and the event name, joined by
     * SystemUtils.prependArray.
     */
    override fun onEvent(player: VideoLayout, event: String, vararg data: Any?) {
        if(TextUtils.isEmpty(eventFunction))
            Log.e(getName(), "Player event function is not set!")
        else
            webView.onEvent(eventFunction!!,
                *SystemUtils.instance.prependArray(data, player.source, event))
    }

    private fun hidePreview() {
        // Putting the web view in front covers the player view, so playback continues behind it.
        webView.bringToFront()
        previewShown = false
    }

    fun updateFullscreen(size: Boolean) {
        // The video is resized only when the caller asks for it and fullscreen is on.
        player.updateVideoSize(size && fullscreen)
    }

    @SuppressLint("NewApi")
    fun setFullscreen(on : Boolean) {
        Log.d(getName(), "onFullScreen = $on")
        fullscreen = on

        val attr = activity.window.attributes
        attr.flags = if (fullscreen) {
            attr.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
        } else {
            attr.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
        }

        activity.window.attributes = attr

        val display = activity.windowManager.defaultDisplay
        val metrics = Point()
        display.getRealSize(metrics)

        if(fullscreen)
            player.setLayoutBounds(0, 0, metrics.x, metrics.y)

        val decorView = activity.window.decorView.findViewById<View>(android.R.id.content)

        if(fullscreen)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        else
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Rotation changes the display size, so the video is resized; updateFullscreen ignores
        // this unless fullscreen is on.
        updateFullscreen(true)
    }

    override fun onPause() {
        // Playback keeps going in the background only when allowed, but script is told about the
        // pause either way.
        if (!allowBackground)
            player.pause()
        onEvent(player, "onPause")
    }

    override fun onResume() {
        onEvent(player, "onResume")
    }

    override fun onDestroy() {
        player.release()
    }

    fun selectTrack(trackIndex : Int) {
        player.selectTrack(trackIndex)
    }

    fun deselectTrack(trackIndex : Int) {
        player.deselectTrack(trackIndex)
    }

    fun getVolume() : Float {
        val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Returns the music stream level as a percentage, e.g. level 7 of a maximum of 15 gives
        // about 46.7.
        return am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }

    fun isAllowBackgroundPlaying() : Boolean {
        return allowBackground
    }

    private fun getProperty(name : String?, value : String?) : String {
        // Names not listed fall through to the empty string; "mute" is reported true only when the
        // volume is exactly 0.
        when(name) {
            "aspectList" -> return VideoLayout.aspectListJson
            "tracks" -> return toJson(player.tracks)
            "playing" -> return valueToString(player.isPlaying)
            "currentBuffered" -> return valueToString(player.bufferedPercentage)
            "duration" -> return valueToString(player.duration)
            "currentPosition" -> return valueToString(player.currentPosition)
            "video" -> return player.layoutToJson()
            "fullscreen" -> return valueToString(fullscreen)
            "aspect" -> return valueToString(player.aspectMode)
            "name" -> return player.source
            "volume" -> return getVolume().toString()
            "size" -> return getSizeJson()
            "allowBackgroundPlaying" -> return valueToString(isAllowBackgroundPlaying())
            "mute" -> return valueToString(getVolume() == 0f)
        }

        return emptyString
    }

    fun setAllowBackgroundPlaying(value : Boolean) {
        allowBackground = value
        // Keeps the player's own flag in step with the bridge's.
        player.allowBackgroundPlaying = allowBackground
    }

    fun adjustVolume(up : Boolean) {
        val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Moves the music stream one step without a sound or vibration.
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, if(up) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE)
    }

    fun setVolume(value : Float) {
        val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Turns a percentage into a stream index by truncation, e.g. 50 with a maximum of 15 gives
        // 7.5, so 7.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * value / 100).toInt(), 0)
    }

    fun setScale(value : Float) {
        scale = value
    }

    fun setMute(value : Boolean) {
        val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // ADJUST_MUTE and ADJUST_UNMUTE need API 23; older systems use setStreamMute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, if(value) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE, 0)
        else
            am.setStreamMute(AudioManager.STREAM_MUSIC, value)
    }

    private fun setOrientation(orientation: String) {
        activity.applyOrientation(orientation)
    }

    fun playCurrent() {
        Log.d(getName(), "play")
        player.play()
    }

    fun pause() {
        Log.d(getName(), "pause")
        player.pause()
    }

    /**
     * The "stop" command passes true, so lastUrl is cleared too; stopPreview keeps it.
     */
    fun stop(clearUrl : Boolean = false) {
        Log.d(getName(), "stop")
        player.stop()
        pendingUrl = ""
        if(clearUrl)
            lastUrl = ""
    }

    /**
     * The current source is stopped and the new layout applied before the source is set, so the
     * new URL starts with the given layout; a null layout keeps the current one.
     */
    fun playInternal(url: String, layout: VideoLayout.Layout?) {
        Log.d(getName(), "_play $url")
        lastUrl = url
        player.stop()
        if(layout != null)
            player.layout = layout

        player.source = url
    }

    /**
     * An empty URL resumes the current source. If this URL is already pending and shown as a
     * preview, no reload happens: the web view only comes back to front. Otherwise any preview is
     * stopped and the URL loaded afresh.
     */
    private fun playUrl(url: String?) {
        if(TextUtils.isEmpty(url)) {
            playCurrent()
            return
        }

        if (pendingUrl != null && pendingUrl == url && previewShown) {
            hidePreview()
        }
        else {
            if (previewShown)
                stopPreview()

            if (url != null) {
                loadAndPlay(url, null)
            }
        }
    }

    fun loadAndPlay(url: String, layout: VideoLayout.Layout?) {
        Log.d(getName(), "play = $url")
        // Recorded before loading, so the URL stays pending even if playInternal throws; such
        // exceptions are only printed.
        pendingUrl = url

        try {
            playInternal(url, layout)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onReady() {
        activity.hideLoadingView()
    }

    private fun onUnready() {
        activity.showLoadingView()
    }

    /**
     * JSON that does not parse leaves everything unchanged. Values are multiplied by scale, e.g.
     * width 320 at scale 2.0 becomes 640, and fullscreen is switched off.
     */
    private fun setSize(value : String) {
        val layout = fromJson(value, VideoLayout.Layout::class.java) ?: return
        fullscreen = false
        layout.width = (layout.width * scale).toInt()
        layout.height = (layout.height * scale).toInt()
        layout.left = (layout.left * scale).toInt()
        layout.top = (layout.top * scale).toInt()

        player.layout = layout
    }

    /**
     * Filled from JSON; right and bottom are used as width and height, not as edges.
     */
    class PreviewSpec {
        var url: String? = null
            private set
        var left: Int = 0
            private set
        var top: Int = 0
            private set
        var right: Int = 0
            private set
        var bottom: Int = 0
            private set

    }

    /**
     * Density turns script units into pixels, e.g. right 200 at density 2.75 gives width 550, and
     * aspect mode 1 is forced. A URL that is pending but not shown is only brought forward with
     * the new layout; any other URL is loaded and shown.
     */
    private fun playPreview(value: String) {
        val spec = fromJson(value, PreviewSpec::class.java) ?: return
        val layout = VideoLayout.Layout()
        layout.width = (spec.right.toFloat() * SystemUtils.instance.getDensity(activity)).toInt()
        layout.height = (spec.bottom.toFloat() * SystemUtils.instance.getDensity(activity)).toInt()
        layout.left = (spec.left.toFloat() * SystemUtils.instance.getDensity(activity)).toInt()
        layout.top = (spec.top.toFloat() * SystemUtils.instance.getDensity(activity)).toInt()
        player.aspectMode = 1

        if (pendingUrl != null && pendingUrl == spec.url && !previewShown) {
            showPreview(layout)
        } else {
            loadAndPlay(spec.url!!, layout)
            playerView.bringToFront()
            previewShown = true
        }
    }

    /**
     * Same geometry as PreviewSpec without a URL; right and bottom again mean width and height.
     */
    class PreviewBounds {
        var left: Int = 0
            private set
        var top: Int = 0
            private set
        var right: Int = 0
            private set

        var bottom: Int = 0
            private set
    }

    /**
     * Applies the same density conversion as playPreview but only moves the player, leaving
     * preview state and source alone.
     */
    private fun resizePreview(value: String) {
        val bounds = fromJson(value, PreviewBounds::class.java) ?: return
        val layout = VideoLayout.Layout()
        layout.width = (bounds.right.toFloat() * SystemUtils.instance.getDensity(activity)).toInt()
        layout.height = (bounds.bottom.toFloat() * SystemUtils.instance.getDensity(activity)).toInt()
        layout.left = (bounds.left.toFloat() * SystemUtils.instance.getDensity(activity)).toInt()
        layout.top = (bounds.top.toFloat() * SystemUtils.instance.getDensity(activity)).toInt()
        player.aspectMode = 1
        player.layout = layout
    }

    private fun getSizeJson() : String {
        // Works on a copy so the live layout is untouched; divides by scale, e.g. 640 at scale 2.0
        // reports 320.
        val layout = player.layout.copy()
        layout.left = (layout.left / scale).toInt()
        layout.top = (layout.top / scale).toInt()
        layout.width = (layout.width / scale).toInt()
        layout.height = (layout.height / scale).toInt()
        return toJson(layout)
    }

    private fun stopPreview() {
        // stop() also clears pendingUrl, so the next playPreview of the same URL reloads it.
        stop()
        webView.bringToFront()
        previewShown = false
        pendingUrl = ""
    }

    private fun showPreview(layout : VideoLayout.Layout?) {
        // A null layout keeps the current position, as for the "showPreview" command.
        if(layout != null)
            player.layout = layout

        playerView.bringToFront()
        previewShown = true
    }

    private fun applySetting(name: String?, value: String?) {
        // A null or empty value selects the commands without an argument, and any other value the
        // setters, so "play" resumes without a value and loads a URL with one. Unknown names are
        // ignored, and malformed numbers throw NumberFormatException, which is not caught here.
        if (value == null || TextUtils.isEmpty(value))
            when (name) {
                "play" -> playCurrent()
                "stop" -> stop(true)
                "ready" -> onReady()
                "pause" -> pause()
                "unready" -> onUnready()
                "showPreview" -> showPreview(null)
                "hidePreview" -> hidePreview()
                "stopPreview" -> stopPreview()
                "volumeUp" -> adjustVolume(true)
                "volumeDown" -> adjustVolume(false)
            }
        else
            when(name) {
                "size" -> setSize(value)
                "event" -> eventFunction = value
                "play" -> playUrl(value)
                "selectTrack" -> selectTrack(value.toInt())
                "allowBackgroundPlaying" -> setAllowBackgroundPlaying(isTrue(value))
                "position" -> player.seekTo(value.toLong())
                "deselectTrack" -> deselectTrack(value.toInt())
                "orientation" -> setOrientation(value)
                "fullscreen" -> setFullscreen(isTrue(value))
                "aspect" -> player.aspectMode = value.toInt()
                "video" -> player.loadLayout(value)
                "playExternal" -> openExternal(value)
                "resizePreview" -> resizePreview(value)
                "playPreview" -> playPreview(value)
                "volume" -> setVolume(value.toFloat())
                "mute" -> setMute(isTrue(value))
            }
    }

    /**
     * Asks another app to play the URI as video; failures such as no matching activity are only
     * printed.
     */
    private fun openExternal(path: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(path))
            intent.setDataAndType(Uri.parse(path), "video/*")
            activity.startActivity(intent)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun getName() : String {
        return logTag
    }

    override fun handleHas(name: String?, value: String?) : Boolean {
        // A null name counts as supported.
        return name == null || supportedMethods.contains(name)
    }

    override fun getMethods(): List<String> {
        return supportedMethods
    }

    /**
     * On the UI thread the property is read at once, since waiting on a task posted to that same
     * thread would never finish. Elsewhere the read is posted there and the caller blocks until it
     * runs. Execution or interrupt errors give the empty string.
     */
    override fun handleGet(name: String?, value: String?): String {
        try {
            if(isOnMainThread()) {
                return getProperty(name, value)
            }

            val task = FutureTask(Callable { getProperty(name, value) })
            activity.runOnUiThread(task)
            return task.get()
        }
        catch (error: ExecutionException) {
            error.printStackTrace()
        }
        catch (error2: InterruptedException ) {
            error2.printStackTrace()
        }

        return emptyString
    }

    /**
     * Off the UI thread the setting is posted and the caller returns without waiting for it.
     */
    override fun handleSet(name: String?, value: String?) {
        if(isOnMainThread()) {
            applySetting(name, value)
        }
        else
            activity.runOnUiThread { applySetting(name, value) }
    }

    companion object {
        /**
         * Names accepted by handleHas, covering both the get and the set names.
         */
        private val supportedMethods = listOf(
            "play", "pause", "stop", "size", "playPreview", "stopPreview", "showPreview", "hidePreview", "resizePreview", "position",
             "fullscreen", "playing", "currentPosition", "duration", "decoders", "video", "event",
            "orientation", "ready", "aspect", "aspectList", "playExternal", "volume", "volumeUp", "volumeDown", "mute",
            "allowBackgroundPlaying", "tracks", "selectTrack", "deselectTrack")
    }
}
