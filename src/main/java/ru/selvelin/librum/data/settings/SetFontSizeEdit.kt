/*
 * Writes the font size into a DataStore preferences edit after clamping it to a fixed range.
 */
package ru.selvelin.librum.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetFontSizeEdit(private val value: Float) : suspend (MutablePreferences) -> Unit {
    /**
     * Clamped to 12..36, so 8f stores 12f and 40f stores 36f.
     */
    override suspend fun invoke(it: MutablePreferences) { it[SettingsRepository.Keys.fontSize] = value.coerceIn(12f, 36f) }
}
