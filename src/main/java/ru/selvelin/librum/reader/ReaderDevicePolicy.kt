package ru.selvelin.librum.reader

import ru.selvelin.librum.data.model.ReaderNavigationMode
import ru.selvelin.librum.data.model.ReaderSettings

// System-owned and modifier keys can't be assigned to page turns.
internal fun isAssignablePageKey(code: Int) = code > 0 && code !in setOf(
    3, // HOME
    4, // BACK
    26, // POWER
    27, // CAMERA
    64, // EXPLORER
    79, // HEADSETHOOK
    82, // MENU
    84, // SEARCH
    91, // MUTE
    164, // VOLUME_MUTE
    187, // APP_SWITCH
    219, // ASSIST
    220, // BRIGHTNESS_DOWN
    221, // BRIGHTNESS_UP
    223, // SLEEP
    224, // WAKEUP
    231, // VOICE_ASSIST
    57, // ALT_LEFT
    58, // ALT_RIGHT
    59, // SHIFT_LEFT
    60, // SHIFT_RIGHT
    113, // CTRL_LEFT
    114, // CTRL_RIGHT
    117, // META_LEFT
    118, // META_RIGHT
    119 // FUNCTION
)

/**
 * Returns true for next, false for previous and null otherwise. If both settings hold the same
 * code, next wins.
 */
internal fun pageKeyDirection(settings: ReaderSettings, code: Int): Boolean? =
    when {
        !isAssignablePageKey(code) -> null
        // Volume up/down turn pages only when volumeNavigation is on, even if assigned.
        code in listOf(24, 25) && !settings.volumeNavigation -> null
        code == settings.nextPageKey -> true
        code == settings.previousPageKey -> false
        else -> null
    }

// Scroll mode isn't offered on tablets.
internal fun availableNavigationModes(tablet: Boolean): List<ReaderNavigationMode> =
    ReaderNavigationMode.entries.filterNot { tablet && it == ReaderNavigationMode.SCROLL }

/**
 * A stored SCROLL choice is mapped to PAGED on tablets without changing the setting.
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
    // 0 means unassigned. For example, next=24, previous=25, forward, code=25 gives (25, 0).
    code to if (previous == code) 0 else previous
} else {
    (if (next == code) 0 else next) to code
}
