/*
 * Gives the reader a black-and-white presentation: a Material 3 scheme that maps every colour role
 * to black, white or transparent, and a composable effect that filters the window's content view
 * to near-binary greyscale and turns off window dimming. The effect saves the view's layer type
 * and the window's dim amount before changing them. It restores both on disposal, which Compose
 * runs before re-applying whenever enabled or window changes.
 */
package ru.selvelin.librum.reader

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.View
import android.view.Window
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.graphics.Color

fun einkColorScheme(): ColorScheme =
    lightColorScheme(
        primary = Color.Black,
        onPrimary = Color.White,
        primaryContainer = Color.White,
        onPrimaryContainer = Color.Black,
        secondary = Color.Black,
        onSecondary = Color.White,
        secondaryContainer = Color.White,
        onSecondaryContainer = Color.Black,
        tertiary = Color.Black,
        onTertiary = Color.White,
        tertiaryContainer = Color.White,
        onTertiaryContainer = Color.Black,
        background = Color.White,
        onBackground = Color.Black,
        surface = Color.White,
        onSurface = Color.Black,
        surfaceVariant = Color.White,
        onSurfaceVariant = Color.Black,
        surfaceTint = Color.Transparent,
        inverseSurface = Color.Black,
        inverseOnSurface = Color.White,
        error = Color.Black,
        onError = Color.White,
        outline = Color.Black,
        outlineVariant = Color.Black,
        scrim = Color.Black,
        surfaceBright = Color.White,
        surfaceContainer = Color.White,
        surfaceContainerHigh = Color.White,
        surfaceContainerHighest = Color.White,
        surfaceContainerLow = Color.White,
        surfaceContainerLowest = Color.White,
        surfaceDim = Color.White,
    )

@Composable
fun EinkWindowEffect(enabled: Boolean, window: Window?) {
    DisposableEffect(enabled, window) {
        val root = window?.findViewById<View>(android.R.id.content)
        // These are captured before any change so that onDispose can restore them; a missing root
        // falls back to no layer.
        val previousLayerType = root?.layerType ?: View.LAYER_TYPE_NONE
        val previousDim = window?.attributes?.dimAmount

        if (enabled && root != null) {
            // Grayscale with a steep contrast curve around mid-grey.
            val contrast = 255f
            // Each output channel is 255 × (luminance − 127), clamped to 0–255, so luminance 127
            // or below gives black and 128 or above gives white, leaving almost no grey.
            val offset = -127f * contrast
            val luminance =
                floatArrayOf(
                    0.2126f * contrast, 0.7152f * contrast, 0.0722f * contrast, 0f, offset,
                )
            // The three identical rows make R, G and B equal, and the last row passes alpha
            // through unchanged.
            val matrix = ColorMatrix(luminance + luminance + luminance + floatArrayOf(0f, 0f, 0f, 1f, 0f))
            val paint = Paint().apply {
                colorFilter = ColorMatrixColorFilter(matrix)
            }
            root.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
            window?.setDimAmount(0f)
        }

        onDispose {
            // Only an enabled run changed the view and window, so a disabled run has nothing to
            // undo.
            if (enabled) {
                root?.setLayerType(previousLayerType, null)
                previousDim?.let { window?.setDimAmount(it) }
            }
        }
    }
}
