/*
 * Writes the horizontal margin into a DataStore preferences edit after clamping it to a fixed
 * range.
 */
package ru.selvelin.librum.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetHorizontalMarginEdit(private val value: Int) : suspend (MutablePreferences) -> Unit {
    /**
     * Clamped to 0..48, so -4 stores 0 and 60 stores 48.
     */
    override suspend fun invoke(it: MutablePreferences) { it[SettingsRepository.Keys.horizontalMargin] = value.coerceIn(0, 48) }
}
