/*
 * Holds every reader preference as one immutable value, with defaults giving the PAPER theme and
 * paged navigation. Because all fields are val, a change means building a new instance, such as
 * with the data class copy().
 */
package ru.selvelin.librum.data.model

import android.view.KeyEvent

/**
 * Both page keys default to KeyEvent.KEYCODE_UNKNOWN rather than a real key code.
 */
data class ReaderSettings(
    val theme: ReaderTheme = ReaderTheme.PAPER,
    val navigationMode: ReaderNavigationMode = ReaderNavigationMode.PAGED,
    val fontId: String = ReaderFont.NOTO_SERIF.id,
    val fontSize: Float = 18f,
    val lineHeight: Float = 1.4f,
    val horizontalMargin: Int = 20,
    val verticalMargin: Int = 12,
    val paragraphSpacing: Float = 0.5f,
    val textAlign: ReaderTextAlign = ReaderTextAlign.LEFT,
    val hyphenation: Boolean = true,
    val showClock: Boolean = true,
    val showBattery: Boolean = true,
    val showProgress: Boolean = true,
    val fullscreen: Boolean = false,
    val keepScreenOn: Boolean = false,
    val einkMode: Boolean = false,
    val volumeNavigation: Boolean = false,
    val nextPageKey: Int = KeyEvent.KEYCODE_UNKNOWN,
    val previousPageKey: Int = KeyEvent.KEYCODE_UNKNOWN,
    val autoAdvance: Boolean = false,
    val autoAdvanceSeconds: Int = 15,
    val tapNavigation: Boolean = true,
    val swipeNavigation: Boolean = true
)
