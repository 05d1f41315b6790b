/*
 * Stateless rules for which hardware keys may turn pages, what a key press means, and which
 * navigation modes a device gets.
 */
package ru.selvelin.librum.reader

import android.view.KeyEvent
import ru.selvelin.librum.data.model.ReaderNavigationMode
import ru.selvelin.librum.data.model.ReaderSettings

// System-owned and modifier keys can't be assigned to page turns.
internal fun isAssignablePageKey(code: Int) = code > KeyEvent.KEYCODE_UNKNOWN && code !in setOf(
    KeyEvent.KEYCODE_HOME,
    KeyEvent.KEYCODE_BACK,
    KeyEvent.KEYCODE_POWER,
    KeyEvent.KEYCODE_CAMERA,
    KeyEvent.KEYCODE_EXPLORER,
    KeyEvent.KEYCODE_HEADSETHOOK,
    KeyEvent.KEYCODE_MENU,
    KeyEvent.KEYCODE_SEARCH,
    KeyEvent.KEYCODE_MUTE,
    KeyEvent.KEYCODE_VOLUME_MUTE,
    KeyEvent.KEYCODE_APP_SWITCH,
    KeyEvent.KEYCODE_ASSIST,
    KeyEvent.KEYCODE_BRIGHTNESS_DOWN,
    KeyEvent.KEYCODE_BRIGHTNESS_UP,
    KeyEvent.KEYCODE_SLEEP,
    KeyEvent.KEYCODE_WAKEUP,
    KeyEvent.KEYCODE_VOICE_ASSIST,
    KeyEvent.KEYCODE_ALT_LEFT,
    KeyEvent.KEYCODE_ALT_RIGHT,
    KeyEvent.KEYCODE_SHIFT_LEFT,
    KeyEvent.KEYCODE_SHIFT_RIGHT,
    KeyEvent.KEYCODE_CTRL_LEFT,
    KeyEvent.KEYCODE_CTRL_RIGHT,
    KeyEvent.KEYCODE_META_LEFT,
    KeyEvent.KEYCODE_META_RIGHT,
    KeyEvent.KEYCODE_FUNCTION
)

/**
 * Returns true for next, false for previous, and null when the key isn't handled. Assigned volume
 * keys are ignored while volumeNavigation is off. If both directions hold the same code, next
 * wins. KEYCODE_UNKNOWN never matches because the first branch rejects it.
 */
internal fun pageKeyDirection(settings: ReaderSettings, code: Int): Boolean? =
    when {
        !isAssignablePageKey(code) -> null
        code in listOf(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN) && !settings.volumeNavigation -> null
        code == settings.nextPageKey -> true
        code == settings.previousPageKey -> false
        else -> null
    }

// Scroll mode isn't offered on tablets.
internal fun availableNavigationModes(tablet: Boolean): List<ReaderNavigationMode> =
    ReaderNavigationMode.entries.filterNot { tablet && it == ReaderNavigationMode.SCROLL }

/**
 * This mirrors availableNavigationModes, so a stored SCROLL setting still yields PAGED on a
 * tablet.
 */
internal fun effectiveNavigationMode(mode: ReaderNavigationMode, tablet: Boolean) =
    if (tablet && mode == ReaderNavigationMode.SCROLL) ReaderNavigationMode.PAGED else mode

// Setting one direction clears only the other direction's duplicate assignment.
internal fun reassignedPageKeys(
    next: Int,
    previous: Int,
    forward: Boolean,
    code: Int,
): Pair<Int, Int> = if (forward) {
    // With next=VOLUME_UP and previous=VOLUME_DOWN, assigning VOLUME_DOWN forward gives
    // (VOLUME_DOWN, UNKNOWN).
    code to if (previous == code) KeyEvent.KEYCODE_UNKNOWN else previous
} else {
    (if (next == code) KeyEvent.KEYCODE_UNKNOWN else next) to code
}
