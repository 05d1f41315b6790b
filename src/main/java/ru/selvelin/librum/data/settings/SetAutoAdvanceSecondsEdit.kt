/*
 * Writes the autoAdvanceSeconds value into a DataStore preferences edit after clamping it to a
 * fixed range.
 */
package ru.selvelin.librum.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetAutoAdvanceSecondsEdit(private val value: Int) : suspend (MutablePreferences) -> Unit {
    /**
     * Out-of-range input is clamped, not rejected: 3 stores 5, and 90 stores 60.
     */
    override suspend fun invoke(it: MutablePreferences) { it[SettingsRepository.Keys.autoAdvanceSeconds] = value.coerceIn(5, 60) }
}
