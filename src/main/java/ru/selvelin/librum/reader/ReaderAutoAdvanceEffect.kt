package ru.selvelin.librum.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import org.readium.r2.shared.publication.Locator
import ru.selvelin.librum.MainActivity
import ru.selvelin.librum.data.model.ReaderSettings

/**
 * Runs autoAdvance while every gate of AutoAdvanceConditions passes. A touch on the page restarts
 * the effect, so the countdown starts again after it; an open panel or a set autoEndLocator stops it.
 */
@Composable
internal fun ReaderAutoAdvanceEffect(
    settings: ReaderSettings,
    state: State<ReaderState>,
    navigatorHandle: ReaderNavigatorHandle,
    readerReady: Boolean,
    closing: MutableState<Boolean>,
    touching: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    settingsCategory: MutableState<ReaderSettingsCategory?>,
    navigationVisible: MutableState<Boolean>,
    autoRemaining: MutableState<Int>,
    autoEndLocator: MutableState<Locator?>,
) {
    val foreground by rememberReadingForeground().collectAsState()
    val activity = LocalContext.current as? MainActivity
    val allowed = AutoAdvanceConditions(
        enabled = settings.autoAdvance,
        foreground = foreground,
        readerReady = readerReady,
        overlayOpen = settingsCategory.value != null || navigationVisible.value,
        closing = closing.value,
        ended = autoEndLocator.value != null,
    ).allowed
    LaunchedEffect(allowed, settings, touching.value) {
        autoAdvance(
            active = allowed,
            settings = settings,
            canAutoAdvance = settings.autoAdvance,
            scope = this,
            navigatorHandle = navigatorHandle,
            autoRemaining = autoRemaining,
            activity = activity,
            closing = closing,
            touching = touching,
            controlsVisible = controlsVisible,
            settingsCategory = settingsCategory,
            navigationVisible = navigationVisible,
            state = state,
            autoEndLocator = autoEndLocator,
        )
    }
}
