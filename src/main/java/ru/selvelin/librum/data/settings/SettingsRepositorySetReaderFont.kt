/*
 * Returns a preferences edit block that saves the reader font id after passing it through
 * readerFontIdOrDefault.
 */
package ru.selvelin.librum.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun readerFontEdit(value: String):
    suspend (MutablePreferences) -> Unit = { preferences ->
        preferences[SettingsRepository.Keys.readerFont] = readerFontIdOrDefault(value)
    }
