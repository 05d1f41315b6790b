/*
 * Draws the app's open-book logo on a Canvas as two mirrored page outlines, a vertical spine and a
 * filled accent dot. Every coordinate is a fraction of the canvas width or height, so the mark
 * scales to whatever size the modifier gives it.
 */
package ru.selvelin.librum.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke

// Open book: two page outlines joined by a spine line, plus an accent dot.
@Composable
fun LibrumLogo(
    lineColor: Color,
    dotColor: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier) {
        // Stroke and dot sizes scale with the shorter side, while the shapes stretch along each
        // axis. On a 200x100 canvas, for example, the stroke is 4.5 px wide but the pages still
        // span the full width.
        val stroke = Stroke(
            width = size.minDimension * 0.045f,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
        val width = size.width
        val height = size.height
        // Starts at the spine top (50%, 36%) and curves to the outer top corner at (14%, 21%). It
        // then drops down the outer edge, rounds the bottom corner at (23%, 70%) and sweeps back
        // to the spine bottom at (50%, 84%).
        val leftPage = Path().apply {
            moveTo(width * 0.50f, height * 0.36f)
            cubicTo(width * 0.40f, height * 0.22f, width * 0.27f, height * 0.17f, width * 0.14f, height * 0.21f)
            lineTo(width * 0.14f, height * 0.61f)
            cubicTo(width * 0.14f, height * 0.68f, width * 0.18f, height * 0.70f, width * 0.23f, height * 0.70f)
            cubicTo(width * 0.36f, height * 0.70f, width * 0.44f, height * 0.76f, width * 0.50f, height * 0.84f)
        }
        // Mirrors leftPage about the vertical centre: each x becomes 1 − x (0.14 → 0.86, 0.44 →
        // 0.56) and every y is unchanged.
        val rightPage = Path().apply {
            moveTo(width * 0.50f, height * 0.36f)
            cubicTo(width * 0.60f, height * 0.22f, width * 0.73f, height * 0.17f, width * 0.86f, height * 0.21f)
            lineTo(width * 0.86f, height * 0.61f)
            cubicTo(width * 0.86f, height * 0.68f, width * 0.82f, height * 0.70f, width * 0.77f, height * 0.70f)
            cubicTo(width * 0.64f, height * 0.70f, width * 0.56f, height * 0.76f, width * 0.50f, height * 0.84f)
        }
        drawPath(leftPage, lineColor, style = stroke)
        drawPath(rightPage, lineColor, style = stroke)
        // Shares the pages' top point and ends at 81% height, using the same stroke width and
        // round cap as the page outlines.
        drawLine(
            color = lineColor,
            start = Offset(size.width * 0.50f, size.height * 0.36f),
            end = Offset(size.width * 0.50f, size.height * 0.81f),
            strokeWidth = stroke.width,
            cap = StrokeCap.Round,
        )
        // Placed at (78%, 60%), near the right page's lower outer corner; with no style given,
        // drawCircle fills it.
        drawCircle(dotColor, radius = size.minDimension * 0.042f, center = Offset(size.width * 0.78f, size.height * 0.60f))
    }
}
