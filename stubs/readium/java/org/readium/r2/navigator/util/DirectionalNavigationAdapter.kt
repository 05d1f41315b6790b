// Stand-in for Readium's directional navigation adapter, written for this app: edge taps and arrow keys turn pages.
package org.readium.r2.navigator.util

import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.Key
import org.readium.r2.navigator.input.KeyEvent
import org.readium.r2.navigator.input.TapEvent
import org.readium.r2.navigator.preferences.ReadingProgression

/**
 * A tap within [horizontalEdgeThresholdPercent] of the publication view's width from the left or
 * right edge, or a plain arrow / space / page key press, turns the page in that direction (the
 * left side is forward in RTL). Returns whether the navigator moved.
 */
class DirectionalNavigationAdapter(
    private val navigator: OverflowableNavigator,
    private val horizontalEdgeThresholdPercent: Double? = 0.3,
    private val animatedTransition: Boolean = false,
) : InputListener {
    override fun onTap(event: TapEvent): Boolean {
        val width = navigator.publicationView.width.toDouble()
        val edge = (horizontalEdgeThresholdPercent ?: return false) * width
        if (width <= 0) return false
        return when {
            event.point.x < edge -> turn(left = true)
            event.point.x > width - edge -> turn(left = false)
            else -> false
        }
    }

    override fun onKey(event: KeyEvent): Boolean {
        if (event.type != KeyEvent.Type.Down || event.modifiers.isNotEmpty()) return false
        return when (event.key) {
            Key.ArrowLeft -> turn(left = true)
            Key.ArrowRight -> turn(left = false)
            Key.ArrowDown, Key.Space, Key.PageDown -> navigator.goForward(animatedTransition)
            Key.ArrowUp, Key.PageUp -> navigator.goBackward(animatedTransition)
            else -> false
        }
    }

    private fun turn(left: Boolean): Boolean =
        if (left == (navigator.overflow.value.readingProgression == ReadingProgression.RTL)) {
            navigator.goForward(animatedTransition)
        } else {
            navigator.goBackward(animatedTransition)
        }
}
