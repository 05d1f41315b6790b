/*
 * Returns a preferences edit block that stores paragraph spacing clamped to 0–2, so -1f is saved
 * as 0f.
 */
package ru.selvelin.librum.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun paragraphSpacingEdit(value: Float):
    suspend (MutablePreferences) -> Unit = { preferences ->
        preferences[SettingsRepository.Keys.paragraphSpacing] = value.coerceIn(0f, 2f)
    }
