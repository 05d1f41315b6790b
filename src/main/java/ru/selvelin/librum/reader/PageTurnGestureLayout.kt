/*
 * Wraps reader content and turns a mostly horizontal single-finger drag into a page-turn callback,
 * leaving taps, vertical scrolls and multi-touch to its children. onInterceptTouchEvent follows
 * each gesture from its down event and claims it once the drag clears the slop. From then on
 * onTouchEvent receives the events and decides on release whether the swipe went far enough, while
 * dispatchTouchEvent separately reports when touches start and end.
 */
package ru.selvelin.librum.reader

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.max

class PageTurnGestureLayout(context: Context) : FrameLayout(context) {
    var enabledForPageTurn: () -> Boolean = { false }
    var onTouchActive: (Boolean) -> Unit = {}
    var onPageSwipe: (next: Boolean) -> Unit = {}

    /**
     * Twice the platform slop, so slight horizontal jitter during a tap or scroll is not taken as
     * a swipe.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop * 2

    private var startX = 0f
    private var startY = 0f
    private var tracking = false
    private var claimed = false

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> onTouchActive(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onTouchActive(false)
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
                // This is sampled once per gesture, so if page turns were off at touch-down, a
                // later move cannot start tracking.
                tracking = enabledForPageTurn()
                claimed = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!tracking || event.pointerCount != 1) return super.onInterceptTouchEvent(event)
                val dx = event.x - startX
                val dy = event.y - startY
                if (abs(dx) > slop && abs(dx) > abs(dy)) {
                    claimed = true
                    // Returning true cancels the child's gesture and routes the remaining events
                    // to onTouchEvent.
                    return true
                }
            }
            // A second finger ends tracking, so pinch gestures are never claimed.
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_DOWN,
            -> tracking = false
        }
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!claimed) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_UP -> {
                val dx = event.x - startX
                val dy = event.y - startY
                // The swipe must travel at least 48 dp or 12% of the width, whichever is larger;
                // at density 2.75 on a 1080 px view that is max(132, 129.6) = 132 px.
                val threshold = max(48f * resources.displayMetrics.density, width * 0.12f)
                val turn = tracking && enabledForPageTurn() && abs(dx) >= threshold && abs(dx) > abs(dy)
                tracking = false
                claimed = false
                if (turn) {
                    // A leftward swipe (negative dx) asks for the next page.
                    onPageSwipe(dx < 0)
                }
            }
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_DOWN,
            -> {
                tracking = false
                claimed = false
            }
        }
        return true
    }
}
