/*
 * Writes the auto-advance flag as given into a DataStore preferences edit, serving as a suspend
 * transform over MutablePreferences.
 */
package ru.selvelin.librum.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetAutoAdvanceEdit(private val value: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(it: MutablePreferences) { it[SettingsRepository.Keys.autoAdvance] = value }
}
