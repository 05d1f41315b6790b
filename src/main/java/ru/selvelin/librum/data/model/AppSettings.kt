/*
 * Groups appearance settings, defaulting to system theme, graphite accent and light red icon.
 */
package ru.selvelin.librum.data.model

data class AppSettings(
    val theme: AppTheme = AppTheme.SYSTEM,
    val accent: AppAccent = AppAccent.GRAPHITE,
    val launcherIcon: LauncherIcon = LauncherIcon.LIGHT_RED,

)
