/*
 * Enumerates the three theme choices AppSettings.theme holds, SYSTEM being its default.
 */
package ru.selvelin.librum.data.model

enum class AppTheme {
    SYSTEM,
    LIGHT,
    DARK,
}
