/*
 * Returns an edit block that stores the reader theme as its enum constant name string rather than
 * its ordinal.
 */
package ru.selvelin.librum.data.settings

import androidx.datastore.preferences.core.MutablePreferences
import ru.selvelin.librum.data.model.ReaderTheme

internal fun readerThemeEdit(value: ReaderTheme):
    suspend (MutablePreferences) -> Unit = { preferences ->
        preferences[SettingsRepository.Keys.readerTheme] = value.name
    }
