/*
 * Stores the vertical margin clamped to 0..40, so -5 saves 0 and 55 saves 40.
 */
package ru.selvelin.librum.data.settings

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setVerticalMarginEdit(value: Int) {
    this[SettingsRepository.Keys.verticalMargin] = value.coerceIn(0, 40)
}
