/*
 * Returns an edit block that stores text alignment as its enum constant name under the
 * readerTextAlign key.
 */
package ru.selvelin.librum.data.settings

import androidx.datastore.preferences.core.MutablePreferences
import ru.selvelin.librum.data.model.ReaderTextAlign

internal fun textAlignEdit(value: ReaderTextAlign):
    suspend (MutablePreferences) -> Unit = { preferences ->
        preferences[SettingsRepository.Keys.readerTextAlign] = value.name
    }
