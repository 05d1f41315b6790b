/*
 * Turns a reader theme's color strings into Compose colors for the page and the reader bars. The
 * accent is chosen with colorOn against the bar background. parseColor throws on malformed
 * strings, so one bad theme value fails the whole construction.
 */
package ru.selvelin.librum.reader

import android.graphics.Color as AndroidColor
import androidx.compose.ui.graphics.Color
import ru.selvelin.librum.data.model.AppAccent
import ru.selvelin.librum.data.model.ReaderTheme
import ru.selvelin.librum.ui.theme.colorOn

internal data class ReaderChromeColors(
    val page: Color,
    val background: Color,
    val text: Color,
    val accent: Color,
    val track: Color,
) {
    companion object {
        fun from(theme: ReaderTheme, accent: AppAccent) = ReaderChromeColors(
            page = Color(AndroidColor.parseColor(theme.pageBackground)),
            background = Color(AndroidColor.parseColor(theme.barBackground)),
            text = Color(AndroidColor.parseColor(theme.barText)),
            accent = accent.colorOn(Color(AndroidColor.parseColor(theme.barBackground))),
            track = Color(AndroidColor.parseColor(theme.barTrack)),
        )
    }
}
