/*
 * Writes the chosen accent into a DataStore preferences edit, serving as a suspend transform over
 * MutablePreferences.
 */
package ru.selvelin.librum.data.settings

import androidx.datastore.preferences.core.MutablePreferences
import ru.selvelin.librum.data.model.AppAccent

/** Акцент хранится строкой — именем константы enum. */
internal class SetAppAccentEdit(private val value: AppAccent) : suspend (MutablePreferences) -> Unit {
    /**
     * Assigning replaces any accent name already stored under this key.
     */
    override suspend fun invoke(it: MutablePreferences) { it[SettingsRepository.Keys.appAccent] = value.name }
}
