package ru.selvelin.librum.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.core.graphics.ColorUtils
import ru.selvelin.librum.data.model.AppAccent

/** Текущий акцент приложения. По умолчанию — графит. */
val LocalAppAccent = staticCompositionLocalOf { AppAccent.GRAPHITE }

/** Цвет акцента для тёмной или светлой темы. */
fun AppAccent.color(dark: Boolean): Color =
    Color(android.graphics.Color.parseColor(if (dark) darkHex else lightHex))

/**
 * Цвет акцента, читаемый поверх заданного фона. Тон акцента по шагам смешивается с белым
 * (на тёмном фоне) или чёрным (на светлом), и возвращается первый шаг с контрастом WCAG >= 4,5:1;
 * если ни один шаг не подошёл — чистый белый или чёрный.
 */
fun AppAccent.colorOn(background: Color): Color {
    // Backgrounds with luminance below 0.3 count as dark. They get the pale dark-theme accent and
    // are mixed toward white; all others get the light-theme accent mixed toward black.
    val dark = background.luminance() < 0.3f
    val base = color(dark).toArgb()
    val bg = background.toArgb()
    val shadeTo = if (dark) 0xFFFFFFFF.toInt() else 0xFF000000.toInt()
    // Step 0 is the unmixed accent, and step 10 is pure white or black. calculateContrast throws
    // if bg is not fully opaque.
    for (i in 0..10) {
        val shade = ColorUtils.blendARGB(base, shadeTo, i / 10f)
        if (ColorUtils.calculateContrast(shade, bg) >= 4.5) return Color(shade)
    }
    return Color(shadeTo)
}
