/*
 * Returns an edit block that writes the show-clock flag into preferences unchanged, with no
 * clamping or mapping.
 */
package ru.selvelin.librum.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun showClockEdit(value: Boolean):
    suspend (MutablePreferences) -> Unit = { preferences ->
        preferences[SettingsRepository.Keys.showClock] = value
    }
