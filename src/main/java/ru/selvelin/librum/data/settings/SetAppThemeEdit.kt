/*
 * Writes the chosen theme into a DataStore preferences edit, serving as a suspend transform over
 * MutablePreferences.
 */
package ru.selvelin.librum.data.settings

import androidx.datastore.preferences.core.MutablePreferences
import ru.selvelin.librum.data.model.AppTheme

/** Тема хранится строкой — именем константы enum. */
internal class SetAppThemeEdit(private val value: AppTheme) : suspend (MutablePreferences) -> Unit {
    /**
     * Assigning replaces any theme name already stored under this key.
     */
    override suspend fun invoke(it: MutablePreferences) { it[SettingsRepository.Keys.appTheme] = value.name }
}
