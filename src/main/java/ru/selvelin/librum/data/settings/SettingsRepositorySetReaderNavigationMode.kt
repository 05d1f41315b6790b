/*
 * Returns an edit block that stores the navigation mode as its enum constant name, so renaming a
 * constant changes the stored string.
 */
package ru.selvelin.librum.data.settings

import androidx.datastore.preferences.core.MutablePreferences
import ru.selvelin.librum.data.model.ReaderNavigationMode

internal fun readerNavigationModeEdit(value: ReaderNavigationMode):
    suspend (MutablePreferences) -> Unit = { preferences ->
        preferences[SettingsRepository.Keys.readerNavigationMode] = value.name
    }
