/*
 * Sets the volume-navigation flag in a preferences edit and updates the page-turn key bindings to
 * match it.
 */
package ru.selvelin.librum.data.settings

import android.view.KeyEvent
import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setVolumeNavigationEdit(value: Boolean) {
    this[SettingsRepository.Keys.volumeNavigation] = value
    if (value) {
        // Enabling the flag binds volume down to the next page and volume up to the previous page,
        // replacing whatever keys were stored.
        this[SettingsRepository.Keys.nextPageKey] = KeyEvent.KEYCODE_VOLUME_DOWN
        this[SettingsRepository.Keys.previousPageKey] = KeyEvent.KEYCODE_VOLUME_UP
    } else {
        // Disabling the flag clears a binding only if it still holds a volume key, so other stored
        // keys are kept. A missing key reads as null, which is not in the list, so it stays unset.
        if (this[SettingsRepository.Keys.nextPageKey] in listOf(
                KeyEvent.KEYCODE_VOLUME_UP,
                KeyEvent.KEYCODE_VOLUME_DOWN
            )
        ) {
            this[SettingsRepository.Keys.nextPageKey] = KeyEvent.KEYCODE_UNKNOWN
        }

        if (this[SettingsRepository.Keys.previousPageKey] in listOf(
                KeyEvent.KEYCODE_VOLUME_UP,
                KeyEvent.KEYCODE_VOLUME_DOWN
            )
        ) {
            this[SettingsRepository.Keys.previousPageKey] = KeyEvent.KEYCODE_UNKNOWN
        }
    }
}
