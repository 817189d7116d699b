/*
 * Positions a PlayerView inside a FrameLayout so that it fills a stored rectangle, or is
 * letterboxed inside it, according to an aspect-ratio code. Playback itself is left to subclasses
 * through the abstract members. The shared layout rectangle and aspectMode both trigger
 * resizeLayout when they are reassigned. The rectangle is a mutable Layout that setLayoutBounds
 * edits in place, and loadLayout can replace it from JSON. resizeLayout fills in any zero size
 * from the real display size, then writes margins and a size into the view's
 * FrameLayout.LayoutParams and requests a new layout.
 */
package app.player

import android.app.Activity
import android.graphics.Point
import android.util.Log
import android.widget.FrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName

abstract class VideoLayout protected constructor(
    private val mActivity: Activity,
    private val playerView: PlayerView,
    private var listener: PlayerCallback?
) {
    protected val callback: PlayerCallback?
        get() = listener
    /**
     * Only read in resizeLayout. Until both are non-zero, the view fills the whole rectangle
     * whatever aspectMode is.
     */
    protected var videoWidth: Int = 0
    protected var videoHeight: Int = 0
    private var sizeLocked: Boolean = false
    var allowBackgroundPlaying: Boolean = false

    /**
     * These codes match mAspectList: 0 fills the rectangle and 1 to 5 letterbox it. Any other
     * value matches no branch and leaves the previous params in place.
     */
    var aspectMode: Int = 0
        set(value) {
            field = value
            resizeLayout()
        }

    var layout: Layout = createDefaultLayout()
        set(position) {
            field = position
            resizeLayout()
        }


    data class Track(
        @SerializedName("index")
        val index: Int = 0,
        @SerializedName("type")
        val type: Int = 0,
        @SerializedName("lang")
        val lang: String? = null
    )

    data class Layout(
        @SerializedName("left")
        var left: Int = 0,
        @SerializedName("top")
        var top: Int = 0,
        @SerializedName("height")
        var height: Int = 0,
        @SerializedName("width")
        var width: Int = 0
    )

    /**
     * This goes through the setter, so resizeLayout already runs during construction. The
     * playerView must therefore have FrameLayout.LayoutParams by then, or the cast fails.
     */
    init {
        layout = createDefaultLayout()
    }

    private fun createDefaultLayout(): Layout = Layout()



    fun setSizeLocked(sizeLockedVal: Boolean) {
        sizeLocked = sizeLockedVal
    }


    abstract fun seekTo(msec: Long)

    /**
     * Only a zero width or height, or force, is refreshed from the display. Left and top are kept,
     * so a loaded rectangle with size 0 fills the screen from its stored offset.
     */
    fun resizeLayout(force: Boolean = false) {
        val display = mActivity.windowManager.defaultDisplay
        val size = Point()
        display.getRealSize(size)
        if (layout.height == 0 || layout.width == 0 || force) {
            layout.height = size.y
            layout.width = size.x
        }

        val screenHeight = layout.height
        val screenWidth = layout.width
        val popupLayout = playerView.layoutParams as FrameLayout.LayoutParams

        when {
            videoWidth == 0 || videoHeight == 0 || aspectMode == 0 -> {
                popupLayout.leftMargin = layout.left
                popupLayout.width = screenWidth
                popupLayout.height = screenHeight
                popupLayout.topMargin = layout.top
            }
            else -> when (aspectMode) {
                1 ->
                    fitAspectRatio(popupLayout, videoHeight.toFloat() / videoWidth)
                2 ->
                    fitAspectRatio(popupLayout, 9.0f / 16.0f)
                3 ->
                    fitAspectRatio(popupLayout, 3.0f / 4.0f)
                4 ->
                    fitAspectRatio(popupLayout, 1.0f)
                // 2.21:1
                5 ->
                    fitAspectRatio(popupLayout, 0.4524887f)
            }
        }

        Log.d("TBPlayer/", String.format("Resize layout (%d, %d, %d, %d) video (%d, %d)",
            popupLayout.leftMargin, popupLayout.topMargin, popupLayout.width, popupLayout.height,
            videoHeight, videoWidth))
        playerView.requestLayout()
        playerView.invalidate()
    }

    fun updateVideoSize(force: Boolean = false) {
        resizeLayout(force)
    }

    abstract fun getName(): String

    abstract val bufferedPercentage: Int

    abstract fun selectTrack(trackKey: Int)

    abstract fun deselectTrack(trackKey: Int)

    abstract val duration: Long

    abstract var source: String

    fun layoutToJson(): String {
        return GSON.toJson(layout)
    }

    abstract val currentPosition: Long

    abstract val tracks: List<Track>

    abstract val isPlaying: Boolean

    abstract fun play()

    abstract fun pause()

    abstract fun stop()

    abstract fun release()

    /**
     * These fields are mutated on the existing Layout, which bypasses the property setter, so
     * resizeLayout is called explicitly.
     */
    fun setLayoutBounds(left: Int, top: Int, width: Int, height: Int) {
        layout.left = left
        layout.top = top
        layout.width = width
        layout.height = height
        resizeLayout()
    }

    /**
     * The view is centred inside the rectangle at the given height/width ratio. Example: for a
     * 1920x1080 rectangle at ratio 0.75, the current ratio 0.5625 is not greater, so width =
     * 1080/0.75 = 1440 and leftMargin = left + 240. For a 1080x1920 rectangle at 0.5625, height =
     * 607 and topMargin = top + 656.
     */
    private fun fitAspectRatio(params: FrameLayout.LayoutParams, ratio: Float) {
        val ratioCurrent = layout.height.toFloat() / layout.width.toFloat()
        if (ratioCurrent > ratio) {
            val height = (layout.width * ratio).toInt()
            params.topMargin = layout.top + (layout.height - height) / 2
            params.height = height
            params.width = layout.width
            params.leftMargin = layout.left
        } else {
            val width = (layout.height / ratio).toInt()
            params.leftMargin = layout.left + (layout.width - width) / 2
            params.width = width
            params.height = layout.height
            params.topMargin = layout.top
        }
    }

    fun loadLayout(value: String) {
        try {
            // Gson returns null for empty input, and in that case the current layout is kept.
            // Otherwise the setter triggers a resize.
            val layout = GSON.fromJson(value, Layout::class.java) ?: return
            this.layout = layout
        }
        catch (ax: JsonSyntaxException) {
            ax.printStackTrace()
        }
    }

    companion object {
        private val GSON = Gson()

        protected var mAspectList = intArrayOf(0, 1, 2, 3, 4, 5)

        /**
         * Serialises the supported aspect codes, giving [0,1,2,3,4,5].
         */
        val aspectListJson: String
            get() = GSON.toJson(mAspectList)
    }
}
