/*
 * Returns an edit block that writes the show-progress flag into preferences unchanged, with no
 * clamping or mapping.
 */
package ru.selvelin.librum.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun showProgressEdit(value: Boolean):
    suspend (MutablePreferences) -> Unit = { preferences ->
        preferences[SettingsRepository.Keys.showProgress] = value
    }
