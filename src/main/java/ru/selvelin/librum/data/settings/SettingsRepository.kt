package ru.selvelin.librum.data.settings

import android.content.Context
import android.view.KeyEvent
import androidx.datastore.preferences.core.booleanKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatKey
import androidx.datastore.preferences.core.intKey
import androidx.datastore.preferences.core.stringKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.selvelin.librum.data.model.AppAccent
import ru.selvelin.librum.data.model.AppSettings
import ru.selvelin.librum.data.model.AppTheme
import ru.selvelin.librum.data.model.LauncherIcon
import ru.selvelin.librum.data.model.ReaderNavigationMode
import ru.selvelin.librum.data.model.ReaderSettings
import ru.selvelin.librum.data.model.ReaderTextAlign
import ru.selvelin.librum.data.model.ReaderTheme
import ru.selvelin.librum.reader.isAssignablePageKey
import ru.selvelin.librum.reader.reassignedPageKeys

class SettingsRepository(private val context: Context) {
    /**
     * Each field falls back to its default when the stored name is missing or no longer matches an
     * enum constant.
     */
    val appSettings: Flow<AppSettings> = context.librumDataStore.data.map { preferences ->
        AppSettings(
            theme = enumOrDefault(preferences[Keys.appTheme], AppTheme.SYSTEM),
            accent = enumOrDefault(preferences[Keys.appAccent], AppAccent.GRAPHITE),
            launcherIcon = enumOrDefault(preferences[Keys.launcherIcon], LauncherIcon.LIGHT_RED),
        )
    }

    /**
     * Stored numbers are clamped again on read, so a value written before the limits changed is
     * still returned within range. The ranges here must match the setters below.
     */
    val readerSettings: Flow<ReaderSettings> = context.librumDataStore.data.map { preferences ->
        ReaderSettings(
            theme = readerThemeOrDefault(preferences[Keys.readerTheme]),
            navigation = enumOrDefault(
                preferences[Keys.readerNavigationMode],
                ReaderNavigationMode.PAGED,
            ),
            fontId = readerFontIdOrDefault(preferences[Keys.readerFont]),
            textAlign = enumOrDefault(preferences[Keys.readerTextAlign], ReaderTextAlign.LEFT),
            hyphenation = preferences[Keys.hyphenation] ?: true,
            fontSizeSp = (preferences[Keys.fontSize] ?: 16f).coerceIn(15f, 24f),
            lineHeight = (preferences[Keys.lineHeight] ?: 1.5f).coerceIn(1.2f, 2.2f),
            horizontalMarginDp = (preferences[Keys.horizontalMargin] ?: 32).coerceIn(16, 80),
            verticalMarginDp = (preferences[Keys.verticalMargin] ?: 28).coerceIn(12, 80),
            paragraphSpacing = (preferences[Keys.paragraphSpacing] ?: 0.5f).coerceIn(0f, 1f),
            showClock = preferences[Keys.showClock] ?: true,
            showBattery = preferences[Keys.showBattery] ?: true,
            showProgress = preferences[Keys.showProgress] ?: true,
            keepScreenOn = preferences[Keys.keepScreenOn] ?: true,
            einkMode = preferences[Keys.einkMode] ?: false,
            volumeNavigation = preferences[Keys.volumeNavigation] ?: false,
            nextPageKey = preferences[Keys.nextPageKey] ?: 0,
            previousPageKey = preferences[Keys.previousPageKey] ?: 0,
            fullscreen = preferences[Keys.fullscreen] ?: false,
            autoAdvance = preferences[Keys.autoAdvance] ?: false,
            autoAdvanceSeconds = (preferences[Keys.autoAdvanceSeconds] ?: 12).coerceIn(3, 300),
            tapNavigation = preferences[Keys.tapNavigation] ?: true,
            swipeNavigation = preferences[Keys.swipeNavigation] ?: true,
        )
    }

    suspend fun setAppTheme(value: AppTheme) = context.librumDataStore.edit {
        it[Keys.appTheme] = value.name
    }

    suspend fun setAppAccent(value: AppAccent) = context.librumDataStore.edit {
        it[Keys.appAccent] = value.name
    }

    suspend fun setLauncherIcon(value: LauncherIcon) = context.librumDataStore.edit {
        it[Keys.launcherIcon] = value.name
    }

    suspend fun setReaderTheme(value: ReaderTheme) = context.librumDataStore.edit {
        it[Keys.readerTheme] = value.name
    }

    suspend fun setReaderNavigationMode(value: ReaderNavigationMode) = context.librumDataStore.edit {
        it[Keys.readerNavigationMode] = value.name
    }

    /**
     * The id is normalised before saving, the same way migration and reads normalise it.
     */
    suspend fun setReaderFont(value: String) = context.librumDataStore.edit {
        it[Keys.readerFont] = readerFontIdOrDefault(value)
    }

    /**
     * The write clamps to the same range as the read. For example, 30f is stored as 24f.
     */
    suspend fun setFontSize(value: Float) = context.librumDataStore.edit {
        it[Keys.fontSize] = value.coerceIn(15f, 24f)
    }

    suspend fun setLineHeight(value: Float) = context.librumDataStore.edit {
        it[Keys.lineHeight] = value.coerceIn(1.2f, 2.2f)
    }

    suspend fun setHorizontalMargin(value: Int) = context.librumDataStore.edit {
        it[Keys.horizontalMargin] = value.coerceIn(16, 80)
    }

    suspend fun setVerticalMargin(value: Int) = context.librumDataStore.edit {
        it[Keys.verticalMargin] = value.coerceIn(12, 80)
    }

    suspend fun setParagraphSpacing(value: Float) = context.librumDataStore.edit {
        it[Keys.paragraphSpacing] = value.coerceIn(0f, 1f)
    }

    suspend fun setTextAlign(value: ReaderTextAlign) = context.librumDataStore.edit {
        it[Keys.readerTextAlign] = value.name
    }

    suspend fun setHyphenation(value: Boolean) = context.librumDataStore.edit {
        it[Keys.hyphenation] = value
    }

    suspend fun setShowClock(value: Boolean) = context.librumDataStore.edit {
        it[Keys.showClock] = value
    }

    suspend fun setShowBattery(value: Boolean) = context.librumDataStore.edit {
        it[Keys.showBattery] = value
    }

    suspend fun setShowProgress(value: Boolean) = context.librumDataStore.edit {
        it[Keys.showProgress] = value
    }

    suspend fun setFullscreen(value: Boolean) = context.librumDataStore.edit {
        it[Keys.fullscreen] = value
    }

    suspend fun setKeepScreenOn(value: Boolean) = context.librumDataStore.edit {
        it[Keys.keepScreenOn] = value
    }

    suspend fun setEinkMode(value: Boolean) = context.librumDataStore.edit {
        it[Keys.einkMode] = value
    }

    suspend fun setVolumeNavigation(value: Boolean) = context.librumDataStore.edit {
        it[Keys.volumeNavigation] = value
    }

    /**
     * With forward true the code goes to the next-page binding, otherwise to the previous-page
     * one.
     */
    suspend fun assignPageKey(forward: Boolean, code: Int) {
        // Code 0 passes this guard so a binding can be cleared. Any other code that
        // isAssignablePageKey rejects returns without touching storage.
        if (code != 0 && !isAssignablePageKey(code)) return
        // Both keys are read and written inside a single edit, so reassignedPageKeys always sees a
        // consistent pair, even if another edit runs concurrently.
        context.librumDataStore.edit { preferences ->
            val nextKey = preferences[Keys.nextPageKey] ?: 0
            val previousKey = preferences[Keys.previousPageKey] ?: 0
            val (newNextKey, newPreviousKey) = reassignedPageKeys(
                currentNextKey = nextKey,
                currentPreviousKey = previousKey,
                assignForward = forward,
                keyCode = code,
            )
            // Both results are written back, since reassignment may change the opposite
            // direction's binding as well as the requested one.
            preferences[Keys.nextPageKey] = newNextKey
            preferences[Keys.previousPageKey] = newPreviousKey
            // Binding a volume key implies volume-key navigation.
            if (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN) {
                preferences[Keys.volumeNavigation] = true
            }
        }
    }

    suspend fun setAutoAdvance(value: Boolean) = context.librumDataStore.edit {
        it[Keys.autoAdvance] = value
    }

    suspend fun setAutoAdvanceSeconds(value: Int) = context.librumDataStore.edit {
        it[Keys.autoAdvanceSeconds] = value.coerceIn(3, 300)
    }

    suspend fun setTapNavigation(value: Boolean) = context.librumDataStore.edit {
        it[Keys.tapNavigation] = value
    }

    suspend fun setSwipeNavigation(value: Boolean) = context.librumDataStore.edit {
        it[Keys.swipeNavigation] = value
    }

    /**
     * Only missing values are filled in here, using the same defaults readerSettings and
     * appSettings apply. Existing values are kept, so running this again changes nothing further.
     */
    suspend fun migrateLegacyValues() {
        context.librumDataStore.edit { preferences ->
            if (preferences[Keys.readerTheme] == "OLED") preferences[Keys.readerTheme] = ReaderTheme.DARK.name
            // This line runs even when a font is already stored, so an unrecognised id is
            // rewritten to whatever readerFontIdOrDefault returns.
            preferences[Keys.readerFont] = readerFontIdOrDefault(preferences[Keys.readerFont])
            if (preferences[Keys.readerTextAlign] == null) preferences[Keys.readerTextAlign] = ReaderTextAlign.LEFT.name
            if (preferences[Keys.readerNavigationMode] == null) {
                preferences[Keys.readerNavigationMode] = ReaderNavigationMode.PAGED.name
            }
            if (preferences[Keys.hyphenation] == null) preferences[Keys.hyphenation] = true
            if (preferences[Keys.appAccent] == null) preferences[Keys.appAccent] = AppAccent.GRAPHITE.name
            if (preferences[Keys.launcherIcon] == null) preferences[Keys.launcherIcon] = LauncherIcon.LIGHT_RED.name
        }
    }

    // The old "OLED" reader theme is treated as DARK.
    private fun readerThemeOrDefault(value: String?): ReaderTheme =
        if (value == "OLED") ReaderTheme.DARK
        else runCatching { value?.let(ReaderTheme::valueOf) }.getOrNull() ?: ReaderTheme.PAPER

    /**
     * Reified T is required for enumValueOf. If a constant is renamed, the values already stored
     * under the old name read back as the default.
     */
    private inline fun <reified T : Enum<T>> enumOrDefault(
        value: String?,
        default: T,
    ): T = value?.let { runCatching { enumValueOf<T>(it) }.getOrNull() } ?: default

    /**
     * These strings are the persisted key names. Changing one orphans the value already saved
     * under the old name, and changing a key's type breaks reads of the stored data.
     */
    private object Keys {
        val appTheme = stringKey("app_theme")
        val appAccent = stringKey("app_accent")
        val launcherIcon = stringKey("launcher_icon")
        val readerTheme = stringKey("reader_theme")
        val readerNavigationMode = stringKey("reader_navigation_mode")
        val readerFont = stringKey("reader_font")
        val readerTextAlign = stringKey("reader_text_align")
        val hyphenation = booleanKey("reader_hyphenation")
        val fontSize = floatKey("font_size")
        val lineHeight = floatKey("line_height")
        val horizontalMargin = intKey("horizontal_margin")
        val verticalMargin = intKey("vertical_margin")
        val paragraphSpacing = floatKey("paragraph_spacing")
        val showClock = booleanKey("show_clock")
        val showBattery = booleanKey("show_battery")
        val showProgress = booleanKey("show_progress")
        val keepScreenOn = booleanKey("reader_keep_screen_on")
        val einkMode = booleanKey("reader_eink_mode")
        val volumeNavigation = booleanKey("reader_volume_navigation")
        val nextPageKey = intKey("reader_next_page_key")
        val previousPageKey = intKey("reader_previous_page_key")
        val fullscreen = booleanKey("reader_fullscreen")
        val autoAdvance = booleanKey("reader_auto_advance")
        val autoAdvanceSeconds = intKey("reader_auto_advance_seconds")
        val tapNavigation = booleanKey("tap_navigation")
        val swipeNavigation = booleanKey("swipe_navigation")
    }
}
