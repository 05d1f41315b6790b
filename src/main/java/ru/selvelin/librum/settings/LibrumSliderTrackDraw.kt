/*
 * Stateless singleton with the (DrawScope, Offset, Color) callback shape, so it can be passed
 * wherever a slider-track drawing lambda is expected.
 */
package ru.selvelin.librum.settings

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

// Track draw callback that intentionally draws nothing.
internal object LibrumSliderTrackDraw : (DrawScope, Offset, Color) -> Unit {
    override fun invoke(draw: DrawScope, offset: Offset, color: Color) {
    }
}
