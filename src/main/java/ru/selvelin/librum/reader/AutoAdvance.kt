package ru.selvelin.librum.reader

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.readium.r2.shared.publication.Locator
import ru.selvelin.librum.MainActivity
import ru.selvelin.librum.data.model.ReaderNavigationMode
import ru.selvelin.librum.data.model.ReaderSettings

/**
 * Runs until the scope is cancelled or the navigator reports the end, then stores where reading
 * stopped in autoEndLocator.
 */
internal suspend fun autoAdvance(
    active: Boolean,
    settings: ReaderSettings,
    canAutoAdvance: Boolean,
    scope: CoroutineScope,
    navigatorHandle: ReaderNavigatorHandle,
    autoRemaining: MutableState<Int>,
    activity: MainActivity?,
    closing: MutableState<Boolean>,
    touching: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    settingsCategory: MutableState<ReaderSettingsCategory?>,
    navigationVisible: MutableState<Boolean>,
    state: State<ReaderState>,
    autoEndLocator: MutableState<Locator?>,
) {
    // Resets the countdown before the early return, so even an inactive reader shows a clamped
    // value, e.g. 90 becomes 60 and 2 becomes 5.
    autoRemaining.value = settings.autoAdvanceSeconds.coerceIn(5, 60)
    if (!canAutoAdvance || !active) return
    while (scope.isActive) {
        // Scroll mode lets the fragment scroll by itself; paginated modes count down
        // and then turn the page.
        if (settings.navigationMode == ReaderNavigationMode.SCROLL) {
            // With no fragment yet, the step counts as WAIT and is retried after 100 ms.
            val fragment = navigatorHandle.fragment
            val result = fragment?.scrollAutomatically(settings.autoAdvanceSeconds) {
                // Auto-scroll only while the reader is idle, no panel is open and
                // the activity can read in the foreground.
                !closing.value && !touching.value && !controlsVisible.value &&
                    settingsCategory.value == null && !navigationVisible.value &&
                    activity?.canReadInForeground() == true
            } ?: AutoAdvanceResult.WAIT
            if (result == AutoAdvanceResult.END) {
                // Prefers the navigator's live position and falls back to the last locator kept in
                // state.
                autoEndLocator.value = navigatorHandle.currentLocator() ?: state.value.currentLocator
                break
            }
            // Polls every 100 ms; the suspension also lets cancellation stop the loop.
            delay(100)
        } else {
            val seconds = settings.autoAdvanceSeconds.coerceIn(5, 60)
            // One tick per second, never below zero, so 5 seconds gives 5 ticks ending at 0.
            repeat(seconds) {
                delay(1000)
                autoRemaining.value = (autoRemaining.value - 1).coerceAtLeast(0)
            }
            val result = navigatorHandle.advanceAutomatically {
                // Advance only while the reader is idle, no panel is open and
                // the activity can read in the foreground.
                !closing.value && !touching.value && !controlsVisible.value &&
                    settingsCategory.value == null && !navigationVisible.value &&
                    activity?.canReadInForeground() == true
            }
            if (result == AutoAdvanceResult.END) {
                autoEndLocator.value = navigatorHandle.currentLocator() ?: state.value.currentLocator
                break
            }
            // Refills the countdown for the next page whether or not this page turned.
            autoRemaining.value = settings.autoAdvanceSeconds.coerceIn(5, 60)
        }
    }
}
