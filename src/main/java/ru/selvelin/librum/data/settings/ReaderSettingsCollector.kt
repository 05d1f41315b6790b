/*
 * Builds a ReaderSettings value from each Preferences snapshot and emits it to the downstream
 * collector. Any key that is absent is given a fixed default, so a fresh install still yields
 * complete settings.
 */
package ru.selvelin.librum.data.settings

import android.view.KeyEvent

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

import ru.selvelin.librum.data.model.ReaderNavigationMode
import ru.selvelin.librum.data.model.ReaderSettings
import ru.selvelin.librum.data.model.ReaderTextAlign

/**
 * Used by ReaderSettingsFlow, which creates one of these for each collection of the upstream
 * Preferences flow.
 */
class ReaderSettingsCollector(
    private val downstream: FlowCollector<ReaderSettings>,
    private val repository: SettingsRepository
) : FlowCollector<Preferences> {
    /**
     * The theme and font id are resolved through readerThemeOrDefault and readerFontIdOrDefault.
     * The other fields use the stored value or an inline default, such as 18f for font size and
     * KEYCODE_UNKNOWN for the page keys. autoAdvanceSeconds is the only value clamped here, to
     * 5..60, so a stored 3 reads as 5, 90 reads as 60, and a missing value reads as 15.
     */
    override suspend fun emit(value: Preferences) = downstream.emit(
        ReaderSettings(
            theme = repository.readerThemeOrDefault(value[SettingsRepository.Keys.readerTheme]),
            // Missing or unknown enum names fall back to the defaults.
            navigationMode = value[SettingsRepository.Keys.readerNavigationMode]?.let {
                // A stored name that matches no constant makes valueOf throw, and the catch maps
                // that to null so PAGED applies.
                try { ReaderNavigationMode.valueOf(it) } catch (e: Exception) { null }
            } ?: ReaderNavigationMode.PAGED,
            fontId = readerFontIdOrDefault(value[SettingsRepository.Keys.readerFont]),
            fontSize = value[SettingsRepository.Keys.fontSize] ?: 18f,
            lineHeight = value[SettingsRepository.Keys.lineHeight] ?: 1.4f,
            horizontalMargin = value[SettingsRepository.Keys.horizontalMargin]
                ?: 20,
            verticalMargin = value[SettingsRepository.Keys.verticalMargin]
                ?: 12,
            paragraphSpacing = value[SettingsRepository.Keys.paragraphSpacing]
                ?: 0.5f,
            textAlign = value[SettingsRepository.Keys.readerTextAlign]?.let {
                // Uses the same fallback: an unreadable alignment name reads as LEFT.
                try { ReaderTextAlign.valueOf(it) } catch (e: Exception) { null }
            } ?: ReaderTextAlign.LEFT,
            hyphenation = value[SettingsRepository.Keys.hyphenation] ?: true,
            showClock = value[SettingsRepository.Keys.showClock] ?: true,
            showBattery = value[SettingsRepository.Keys.showBattery] ?: true,
            showProgress = value[SettingsRepository.Keys.showProgress] ?: true,
            fullscreen = value[SettingsRepository.Keys.fullscreen] ?: false,
            keepScreenOn = value[SettingsRepository.Keys.keepScreenOn] ?: false,
            einkMode = value[SettingsRepository.Keys.einkMode] ?: false,
            volumeNavigation = value[SettingsRepository.Keys.volumeNavigation] ?: false,
            nextPageKey = value[SettingsRepository.Keys.nextPageKey] ?: KeyEvent.KEYCODE_UNKNOWN,
            previousPageKey = value[SettingsRepository.Keys.previousPageKey] ?: KeyEvent.KEYCODE_UNKNOWN,
            autoAdvance = value[SettingsRepository.Keys.autoAdvance] ?: false,
            autoAdvanceSeconds = (value[SettingsRepository.Keys.autoAdvanceSeconds]
                ?: 15).coerceIn(5, 60),
            tapNavigation = value[SettingsRepository.Keys.tapNavigation] ?: true,
            swipeNavigation = value[SettingsRepository.Keys.swipeNavigation] ?: true
        )
    )
}
