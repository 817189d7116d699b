/*
 * Keeps an activity's root content view as tall as the bottom edge of the window's visible display
 * frame. It rechecks on every global layout pass, so the content shrinks when something such as
 * the soft keyboard covers the lower part of the window. attach needs no returned instance,
 * because the registered listener holds it.
 */
package app.util

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

class ViewportFixer private constructor(activity: Activity) {

    private val contentView: View
    private val contentParams: FrameLayout.LayoutParams
    private var lastHeight: Int

    init {
        this.contentView = (activity.findViewById<View>(android.R.id.content) as FrameLayout).getChildAt(0)
        // contentParams is assigned after this line. That works because the listener only fires on
        // a later layout pass.
        this.contentView.viewTreeObserver.addOnGlobalLayoutListener { resizeContent() }
        this.contentParams = contentView.layoutParams as FrameLayout.LayoutParams
        this.lastHeight = 0
    }

    private fun getVisibleBottom(): Int {
        val r = Rect()
        contentView.getWindowVisibleDisplayFrame(r)
        return r.bottom
    }

    private fun resizeContent() {
        val h = getVisibleBottom()
        // requestLayout causes another global layout pass. Acting only on a changed value keeps
        // that pass from resizing again.
        if (h != lastHeight) {
            val height = contentView.rootView.height
            // The expression reduces to h. For example, a root height of 2000 and a visible bottom
            // of 1200 give a height of 1200.
            contentParams.height = height - (height - h)
            contentView.requestLayout()
            lastHeight = h
        }
    }

    companion object {

        fun attach(activity: Activity) {
            ViewportFixer(activity)
        }
    }
}
