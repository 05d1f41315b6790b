/*
 * Writes the chosen launcher icon into a DataStore preferences edit, serving as a suspend
 * transform over MutablePreferences.
 */
package ru.selvelin.librum.data.settings

import androidx.datastore.preferences.core.MutablePreferences
import ru.selvelin.librum.data.model.LauncherIcon

/** Иконка хранится строкой — именем константы enum. */
internal class SetLauncherIconEdit(private val value: LauncherIcon) : suspend (MutablePreferences) -> Unit {
    /**
     * Assigning replaces any icon name already stored under this key, and no other preference is
     * touched.
     */
    override suspend fun invoke(it: MutablePreferences) { it[SettingsRepository.Keys.launcherIcon] = value.name }
}
