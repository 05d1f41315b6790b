/*
 * Applies the reader's dark and fullscreen choices to a window's system bars, finding a Compose
 * dialog's window by walking up the view's parents. The dialog composable applies the bars once
 * through a posted runnable and again whenever the window regains focus. Both hooks are removed
 * when the view or state changes or leaves composition.
 */
package ru.selvelin.librum.reader

import android.os.Build
import android.view.ViewTreeObserver
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

fun applyReaderSystemBars(window: Window, state: ReaderWindowState) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Force dark is turned off on API 29 and above, so the system does not recolor the
        // reader's own theme.
        window.decorView.isForceDarkAllowed = false
    }
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    // Light bars get dark icons, which are used only when the reader theme is not dark.
    val lightBars = !state.dark
    controller.isAppearanceLightStatusBars = lightBars
    controller.isAppearanceLightNavigationBars = lightBars
    if (state.fullscreen) {
        // The hidden bars can be revealed briefly by a swipe and then hide again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    } else {
        @Suppress("DEPRECATION")
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}

@Composable
fun ReaderDialogSystemBars(state: ReaderWindowState) {
    val view = LocalView.current
    // Окно диалога ищем среди родителей view.
    val dialogWindow = generateSequence(view.parent) { it.parent }
        .filterIsInstance<DialogWindowProvider>()
        .firstOrNull()
        ?.window
    // The window is null when no ancestor provides a dialog window.
    EinkWindowEffect(state.eink, dialogWindow)

    // Keying on state means each state change disposes the old listener and applies the new state.
    DisposableEffect(view, state) {
        val observer = view.viewTreeObserver
        val dialogWin = generateSequence(view.parent) { it.parent }
            .filterIsInstance<DialogWindowProvider>()
            .firstOrNull()
            ?.window

        // При возврате фокуса окну системные панели применяются заново.
        val onFocusChange = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
            if (hasFocus) dialogWin?.let { applyReaderSystemBars(it, state) }
        }
        val reapply = Runnable {
            dialogWin?.let { applyReaderSystemBars(it, state) }
        }

        observer.addOnWindowFocusChangeListener(onFocusChange)
        // The first apply runs later from the view's message queue rather than during composition.
        view.post(reapply)
        onDispose {
            view.removeCallbacks(reapply)
            // The observer is checked first because a dead observer throws on removal.
            if (observer.isAlive) {
                observer.removeOnWindowFocusChangeListener(onFocusChange)
            }
        }
    }
}
