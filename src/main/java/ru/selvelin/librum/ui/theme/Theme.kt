/*
 * Builds Material 3 colour schemes around the chosen accent and wraps the app's content in them.
 * lightScheme and darkScheme place the accent in primary, secondary and tertiary. Their containers
 * mix the scheme's background with the accent through lerp: 14% accent on the light background and
 * 20% on the dark one. LibrumTheme chooses one scheme, applies the shared Typography, and exposes
 * the accent to descendants.
 */
package ru.selvelin.librum.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import ru.selvelin.librum.data.model.AppAccent
import ru.selvelin.librum.reader.einkColorScheme

/** Светлая схема: светлый тёплый фон, акцент в `primary`, `secondary` и `tertiary`. */
private fun lightScheme(accent: AppAccent) = lightColorScheme(
    primary = accent.color(false),
    onPrimary = Color.White,
    primaryContainer = lerp(Color(0xFFFAF8F4), accent.color(false), 0.14f),
    onPrimaryContainer = LibrumInk,
    secondary = accent.color(false),
    onSecondary = Color.White,
    secondaryContainer = lerp(Color(0xFFFAF8F4), accent.color(false), 0.14f),
    onSecondaryContainer = Color(0xFF232220),
    tertiary = accent.color(false),
    onTertiary = Color.White,
    background = Color(0xFFFAF8F4),
    onBackground = LibrumInk,
    surface = Color(0xFFFAF8F4),
    onSurface = LibrumInk,
    surfaceVariant = Color(0xFFECE8E1),
    onSurfaceVariant = Color(0xFF4F4E4B),
    outline = Color(0xFF7A7772),
    outlineVariant = Color(0xFFCBC7BF),
)

/** Тёмная схема: почти чёрный фон, акцент в `primary`, `secondary` и `tertiary`. */
private fun darkScheme(accent: AppAccent) = darkColorScheme(
    primary = accent.color(true),
    onPrimary = Color(0xFF202124),
    primaryContainer = lerp(Color(0xFF111214), accent.color(true), 0.2f),
    onPrimaryContainer = Color(0xFFF1F1F3),
    secondary = accent.color(true),
    onSecondary = Color(0xFF2D2C2A),
    secondaryContainer = lerp(Color(0xFF111214), accent.color(true), 0.2f),
    onSecondaryContainer = Color(0xFFEAE7E1),
    tertiary = accent.color(true),
    onTertiary = Color(0xFF202124),
    background = Color(0xFF111214),
    onBackground = Color(0xFFE9E9EB),
    surface = Color(0xFF111214),
    onSurface = Color(0xFFE9E9EB),
    surfaceVariant = Color(0xFF292B2E),
    onSurfaceVariant = Color(0xFFC8C8CB),
    outline = Color(0xFF939397),
    outlineVariant = Color(0xFF45474A),
)

/**
 * Корневая тема приложения. При `eink` используется схема для e-ink экранов,
 * иначе — тёмная или светлая схема с выбранным акцентом.
 * Акцент также передаётся дальше через [LocalAppAccent].
 */
@Composable
fun LibrumTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    accent: AppAccent = AppAccent.GRAPHITE,
    eink: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The accent is provided outside MaterialTheme and on every branch. Code that reads
    // LocalAppAccent, such as colorOn callers, still gets the selected accent even when the e-ink
    // scheme ignores it.
    CompositionLocalProvider(LocalAppAccent provides accent) {
        MaterialTheme(
            colorScheme = when {
                // E-ink is checked first, so it overrides darkTheme. With eink = true and
                // darkTheme = true, einkColorScheme() is still used and neither accent scheme is
                // built.
                eink -> einkColorScheme()
                // Each recomposition of LibrumTheme builds a new scheme from the accent, so
                // changing accent or darkTheme recolours everything below.
                darkTheme -> darkScheme(accent)
                else -> lightScheme(accent)
            },
            typography = Typography,
            content = content,
        )
    }
}
