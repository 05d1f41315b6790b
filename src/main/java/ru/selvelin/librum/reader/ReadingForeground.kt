/*
 * Reports as a Compose StateFlow whether reading can happen in the foreground. canReadInForeground
 * checks all conditions at once, and rememberReadingForeground keeps one MutableStateFlow per
 * activity. That flow is rechecked through refresh on every lifecycle event, window focus change
 * and screen broadcast. Listeners live inside a DisposableEffect keyed on the activity, and
 * disposal forces the value to false.
 */
package ru.selvelin.librum.reader

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.view.ViewTreeObserver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * All four must hold. A missing PowerManager counts as not interactive, but a missing
 * KeyguardManager counts as unlocked, since only a true lock result blocks.
 */
internal fun canReadInForeground(activity: FragmentActivity): Boolean =
    activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
        activity.window.decorView.hasWindowFocus() &&
        activity.getSystemService(PowerManager::class.java)?.isInteractive == true &&
        activity.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked != true

/**
 * Tracks whether the activity is resumed, focused, interactive and unlocked,
 * refreshing on lifecycle, window focus and screen broadcasts.
 */
@Composable
internal fun rememberReadingForeground(): StateFlow<Boolean> {
    val activity = LocalContext.current as FragmentActivity
    // Starts false, so collectors see not-in-foreground until the refresh at the end of the effect
    // runs.
    val foreground = remember(activity) { MutableStateFlow(false) }

    DisposableEffect(activity) {
        val lifecycleObserver = LifecycleEventObserver { _, _ ->
            foreground.refresh(activity)
        }
        val treeObserver = activity.window.decorView.viewTreeObserver
        val focusListener = ViewTreeObserver.OnWindowFocusChangeListener {
            foreground.refresh(activity)
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == Intent.ACTION_SCREEN_OFF) {
                    // Screen-off forces false without consulting the system checks, while
                    // screen-on and user-present recompute all four conditions.
                    foreground.value = false
                } else {
                    foreground.refresh(activity)
                }
            }
        }

        activity.lifecycle.addObserver(lifecycleObserver)
        treeObserver.addOnWindowFocusChangeListener(focusListener)
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        ContextCompat.registerReceiver(
            activity,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Initial check after registering, since the current state may not trigger any event.
        foreground.refresh(activity)

        onDispose {
            // Reset first so collectors never keep a true value once the listeners are gone.
            foreground.value = false
            activity.lifecycle.removeObserver(lifecycleObserver)
            // Removing a listener from a ViewTreeObserver that is no longer alive throws
            // IllegalStateException, so that case is skipped.
            if (treeObserver.isAlive) {
                treeObserver.removeOnWindowFocusChangeListener(focusListener)
            }
            activity.unregisterReceiver(receiver)
        }
    }

    return foreground
}

private fun MutableStateFlow<Boolean>.refresh(activity: FragmentActivity) {
    value = canReadInForeground(activity)
}
