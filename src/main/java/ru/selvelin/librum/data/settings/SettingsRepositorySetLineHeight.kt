/*
 * Returns a preferences edit block that stores line height clamped to 1–2.2, so 3f is saved as
 * 2.2f.
 */
package ru.selvelin.librum.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun lineHeightEdit(value: Float):
    suspend (MutablePreferences) -> Unit = { preferences ->
        preferences[SettingsRepository.Keys.lineHeight] = value.coerceIn(1f, 2.2f)
    }
