/*
 * The reward popup's content: a frame that the user can drag, reporting where its top-left corner
 * goes on screen.
 */
package io.oblatec.internal.rewardpopup

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

internal fun interface PopupDragListener {
    fun onDrag(x: Int, y: Int)
}

internal class DragPopupView(context: Context) : FrameLayout(context) {
    var dragListener: PopupDragListener? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f

    /**
     * The frame takes over from its children only on a move beyond the touch slop from the down
     * point, and only while a listener is set. Taps and small jitters still reach the children.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // The down point is recorded here, in view-local coordinates, because onTouchEvent may
            // never see the down event if a child handled it.
            downX = event.x
            downY = event.y
        }
        return dragListener != null && event.actionMasked == MotionEvent.ACTION_MOVE &&
            (abs(event.x - downX) > touchSlop || abs(event.y - downY) > touchSlop)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_MOVE) {
            // Raw screen position minus the local down offset gives the new top-left on screen.
            // For example, grabbed 40 px from the left edge with the finger now at raw x 300, the
            // listener gets x = 260.
            dragListener?.onDrag((event.rawX - downX).toInt(), (event.rawY - downY).toInt())
        }
        // The frame consumes touches only while a listener is set.
        return dragListener != null
    }
}
