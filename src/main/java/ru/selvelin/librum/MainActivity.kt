/*
 * Hosts the whole Compose UI in a single activity and links it to reader code through key
 * dispatch, system bar control and window state. On creation it strips the saved fragment-manager
 * state and removes any restored LibrumEpubFragment, so reader fragments are not brought back from
 * a saved instance; onSaveInstanceState strips the same entry when saving. The composition
 * collects app and reader settings to pick the theme and e-ink mode and shows a splash on a fresh
 * start. On each recomposition it applies either the reader's system bar state, set through
 * updateReaderWindowState, or default visible bars.
 */
package ru.selvelin.librum

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.delay
import ru.selvelin.librum.data.model.AppSettings
import ru.selvelin.librum.data.model.AppTheme
import ru.selvelin.librum.data.model.ReaderSettings
import ru.selvelin.librum.data.settings.SettingsRepository
import ru.selvelin.librum.localization.LanguageManager
import ru.selvelin.librum.localization.LibrumText
import ru.selvelin.librum.reader.EinkWindowEffect
import ru.selvelin.librum.reader.LibrumEpubFragment
import ru.selvelin.librum.reader.ReaderWindowState
import ru.selvelin.librum.reader.applyReaderSystemBars
import ru.selvelin.librum.reader.canReadInForeground
import ru.selvelin.librum.ui.navigation.LibrumNavigation
import ru.selvelin.librum.ui.splash.BrandSplashScreen
import ru.selvelin.librum.ui.theme.LibrumTheme

private const val FRAGMENT_MANAGER_STATE_KEY = "android:support:fragments"

private const val SAVED_STATE_REGISTRY_KEY = "androidx.lifecycle.BundlableSavedStateRegistry.key"

class MainActivity : FragmentActivity() {

    var readerKeyHandler: ((KeyEvent) -> Boolean)? = null

    /**
     * Backed by Compose state so that the setContent block, which reads it, recomposes and
     * reapplies the system bars when the reader changes it.
     */
    private var readerWindowState: ReaderWindowState? by mutableStateOf(null)

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A non-null handler sees every key event first; if it returns true the event is consumed
        // and the default dispatch is skipped, while false or a missing handler falls through to
        // super.
        return readerKeyHandler?.invoke(event) == true || super.dispatchKeyEvent(event)
    }

    /** Auto-advance asks this before each step: resumed, focused, screen on and unlocked. */
    fun canReadInForeground(): Boolean = canReadInForeground(this)

    fun updateReaderWindowState(state: ReaderWindowState?) {
        readerWindowState = state
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Reapplies the reader's bar configuration each time the window regains focus; with no
            // reader state nothing happens here.
            readerWindowState?.let { applyReaderSystemBars(window, it) }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrap(newBase))
    }

    // Сбрасываем сохранённое состояние фрагментов и удаляем восстановленные фрагменты читалки.
    override fun onCreate(savedInstanceState: Bundle?) {
        // Removing the entry before super.onCreate means the fragment manager finds no state to
        // restore.
        savedInstanceState?.getBundle(SAVED_STATE_REGISTRY_KEY)?.remove(FRAGMENT_MANAGER_STATE_KEY)
        super.onCreate(savedInstanceState)
        // isForceDarkAllowed exists from API 29; turning it off keeps the system from recoloring
        // views on its own, which leaves dark mode to darkTheme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.decorView.isForceDarkAllowed = false
        }
        LibrumText.initialize(applicationContext)
        // commitNow removes each one synchronously, so none remain by the time setContent runs.
        supportFragmentManager.fragments
            .filterIsInstance<LibrumEpubFragment>()
            .forEach { fragment ->
                supportFragmentManager.beginTransaction()
                    .remove(fragment)
                    .commitNow()
            }
        val settingsRepository = SettingsRepository(applicationContext)
        setContent {
            val settings by settingsRepository.appSettings.collectAsState(initial = AppSettings())
            val readerSettings by settingsRepository.readerSettings.collectAsState(initial = ReaderSettings())
            EinkWindowEffect(readerSettings.einkMode, window)
            val systemDark = isSystemInDarkTheme()
            val darkTheme = when (settings.theme) {
                AppTheme.SYSTEM -> systemDark
                AppTheme.LIGHT -> false
                AppTheme.DARK -> true
            }
            // rememberSaveable keeps the flag across recreation, and it starts true only when
            // there is no saved state, so the splash shows on a fresh launch but not after a
            // rotation.
            var showSplash by rememberSaveable { mutableStateOf(savedInstanceState == null) }
            // Runs once; the 900 ms splash delay starts only after migrateLegacyValues returns, so
            // the splash lasts at least that long.
            LaunchedEffect(Unit) {
                settingsRepository.migrateLegacyValues()
                if (showSplash) {
                    delay(900)
                    showSplash = false
                }
            }
            val readerBars = readerWindowState
            SideEffect {
                // While the splash is up, the bar icons follow the system theme; afterwards e-ink
                // mode forces light-style bars, e.g. DARK theme with einkMode true gives
                // contentDark false and dark icons.
                val contentDark = if (showSplash) systemDark else darkTheme && !readerSettings.einkMode
                readerBars?.let { applyReaderSystemBars(window, it) }
                    ?: WindowCompat.getInsetsController(window, window.decorView).apply {
                        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
                        show(WindowInsetsCompat.Type.systemBars())
                        isAppearanceLightStatusBars = !contentDark
                        isAppearanceLightNavigationBars = !contentDark
                    }
            }
            LibrumTheme(
                darkTheme = darkTheme,
                accent = settings.accent,
                eink = readerSettings.einkMode,
            ) {
                if (showSplash) BrandSplashScreen(systemDark = systemDark) else LibrumNavigation()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // super has just written the bundle, so removing the entry here keeps fragment state out
        // of what is saved.
        outState.getBundle(SAVED_STATE_REGISTRY_KEY)?.remove(FRAGMENT_MANAGER_STATE_KEY)
    }
}
