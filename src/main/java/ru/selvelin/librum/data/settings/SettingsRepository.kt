/*
 * Persists the app and reader preferences in one Preferences DataStore and exposes them as two
 * flows. Reads go through appSettings and readerSettings, which are built from the store's data
 * flow. Writes go through suspend setters, each running one DataStore edit, mostly by handing it a
 * transform defined elsewhere. Keys holds the stored key names and their types.
 * migrateLegacyValues rewrites old values and fills in missing defaults in one edit, and
 * assignPageKey updates both page-turn keys in one transaction.
 */
package ru.selvelin.librum.data.settings

import android.content.Context
import android.view.KeyEvent
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import ru.selvelin.librum.data.model.AppAccent
import ru.selvelin.librum.data.model.AppSettings
import ru.selvelin.librum.data.model.AppTheme
import ru.selvelin.librum.data.model.LauncherIcon
import ru.selvelin.librum.data.model.ReaderFont
import ru.selvelin.librum.data.model.ReaderNavigationMode
import ru.selvelin.librum.data.model.ReaderSettings
import ru.selvelin.librum.data.model.ReaderTextAlign
import ru.selvelin.librum.data.model.ReaderTheme
import ru.selvelin.librum.reader.isAssignablePageKey
import ru.selvelin.librum.reader.reassignedPageKeys

/**
 * The delegate gives every SettingsRepository the same store for the file "librum_settings". A
 * second DataStore opened on that file in the same process would make DataStore fail, so all
 * access should go through this property.
 */
internal val Context.librumDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "librum_settings",
)

// Maps legacy font names to current ids; unknown ids that are not user fonts fall back to Noto Serif.
internal fun readerFontIdOrDefault(value: String?): String = when (value) {
    "SYSTEM", "BOOK", "SERIF", "NOTO_SERIF" -> ReaderFont.NOTO_SERIF.id
    "SANS", "NOTO_SANS" -> ReaderFont.NOTO_SANS.id
    else -> value?.takeIf { ReaderFont.fromId(it) != null || it.matches(Regex("user:[0-9a-f]{64}")) }
        ?: ReaderFont.NOTO_SERIF.id
}

/**
 * Holds no state of its own beyond the Context. Every value lives in librumDataStore, so separate
 * instances read and write the same data.
 */
class SettingsRepository(private val context: Context) {
    /**
     * DataStore's data flow emits the current Preferences on collection and again after every
     * committed edit. This repository is passed in alongside it.
     */
    val appSettings: Flow<AppSettings> = AppSettingsFlow(context.librumDataStore.data, this)

    /**
     * Only autoAdvanceSeconds is clamped again on read; the other numbers are clamped by their
     * setters.
     */
    val readerSettings: Flow<ReaderSettings> = ReaderSettingsFlow(context.librumDataStore.data, this)

    /**
     * Each setter suspends until DataStore has run its read-modify-write transaction and written
     * the result to disk. It returns the updated Preferences, and a failed write throws from this
     * call.
     */
    suspend fun setAppTheme(value: AppTheme) = context.librumDataStore.edit(SetAppThemeEdit(value))

    suspend fun setAppAccent(value: AppAccent) = context.librumDataStore.edit(SetAppAccentEdit(value))

    suspend fun setLauncherIcon(value: LauncherIcon) = context.librumDataStore.edit(SetLauncherIconEdit(value))

    suspend fun setReaderTheme(value: ReaderTheme) = context.librumDataStore.edit(readerThemeEdit(value))

    suspend fun setReaderNavigationMode(value: ReaderNavigationMode) =
        context.librumDataStore.edit(readerNavigationModeEdit(value))

    suspend fun setReaderFont(value: String) = context.librumDataStore.edit(readerFontEdit(value))

    /**
     * The write clamps to 12..36. For example, 40f is stored as 36f.
     */
    suspend fun setFontSize(value: Float) = context.librumDataStore.edit(SetFontSizeEdit(value))

    suspend fun setLineHeight(value: Float) = context.librumDataStore.edit(lineHeightEdit(value))

    suspend fun setHorizontalMargin(value: Int) = context.librumDataStore.edit(SetHorizontalMarginEdit(value))

    /**
     * Works the same way as the other setters, except that the change is made by calling
     * setVerticalMarginEdit on the mutable preferences inside the edit block.
     */
    suspend fun setVerticalMargin(value: Int) = context.librumDataStore.edit { it.setVerticalMarginEdit(value) }

    suspend fun setParagraphSpacing(value: Float) = context.librumDataStore.edit(paragraphSpacingEdit(value))

    suspend fun setTextAlign(value: ReaderTextAlign) = context.librumDataStore.edit(textAlignEdit(value))

    suspend fun setHyphenation(value: Boolean) = context.librumDataStore.edit(SetHyphenationEdit(value))

    suspend fun setShowClock(value: Boolean) = context.librumDataStore.edit(showClockEdit(value))

    suspend fun setShowBattery(value: Boolean) = context.librumDataStore.edit(showBatteryEdit(value))

    suspend fun setShowProgress(value: Boolean) = context.librumDataStore.edit(showProgressEdit(value))

    suspend fun setFullscreen(value: Boolean) = context.librumDataStore.edit(SetFullscreenEdit(value))

    suspend fun setKeepScreenOn(value: Boolean) = context.librumDataStore.edit(SetKeepScreenOnEdit(value))

    suspend fun setEinkMode(value: Boolean) = context.librumDataStore.edit(SetEinkModeEdit(value))

    suspend fun setVolumeNavigation(value: Boolean) =
        context.librumDataStore.edit { it.setVolumeNavigationEdit(value) }

    /**
     * The code is checked before the edit starts, so a rejected code writes nothing.
     * KEYCODE_UNKNOWN passes the check along with the assignable keys, and whatever
     * reassignedPageKeys returns for it is stored.
     */
    suspend fun assignPageKey(forward: Boolean, code: Int) {
        if (code != KeyEvent.KEYCODE_UNKNOWN && !isAssignablePageKey(code)) return
        context.librumDataStore.edit { preferences ->
            val nextKey = preferences[Keys.nextPageKey] ?: KeyEvent.KEYCODE_UNKNOWN
            val previousKey = preferences[Keys.previousPageKey] ?: KeyEvent.KEYCODE_UNKNOWN
            // Both new keys come from the same snapshot and are written in the same transaction. A
            // concurrent edit therefore cannot leave the pair half-updated.
            val (newNextKey, newPreviousKey) = reassignedPageKeys(
                next = nextKey,
                previous = previousKey,
                forward = forward,
                code = code,
            )
            preferences[Keys.nextPageKey] = newNextKey
            preferences[Keys.previousPageKey] = newPreviousKey
            // Binding a volume key implies volume-key navigation.
            if (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN) {
                // Only ever switches the flag on. Binding any other code leaves volumeNavigation
                // as it was.
                preferences[Keys.volumeNavigation] = true
            }
        }
    }

    suspend fun setAutoAdvance(value: Boolean) = context.librumDataStore.edit(SetAutoAdvanceEdit(value))

    suspend fun setAutoAdvanceSeconds(value: Int) = context.librumDataStore.edit(SetAutoAdvanceSecondsEdit(value))

    suspend fun setTapNavigation(value: Boolean) = context.librumDataStore.edit(tapNavigationEdit(value))

    suspend fun setSwipeNavigation(value: Boolean) = context.librumDataStore.edit(swipeNavigationEdit(value))

    /**
     * Every step runs inside a single edit, so other readers see either none of these changes or
     * all of them. Apart from the font, each step only writes when the old value is OLED or the
     * key is missing, so existing user choices are kept.
     */
    suspend fun migrateLegacyValues() {
        context.librumDataStore.edit { preferences ->
            if (preferences[Keys.readerTheme] == "OLED") preferences[Keys.readerTheme] = ReaderTheme.DARK.name
            // The font is always rewritten. For example, "SANS" becomes ReaderFont.NOTO_SANS.id,
            // and a missing font (null) becomes ReaderFont.NOTO_SERIF.id.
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
    internal fun readerThemeOrDefault(value: String?): ReaderTheme =
        if (value == "OLED") ReaderTheme.DARK
        else runCatching { value?.let(ReaderTheme::valueOf) }.getOrNull() ?: ReaderTheme.PAPER

    /**
     * The strings are the names stored on disk. Renaming one orphans the values already saved
     * under it. Reusing a name with a different key type breaks reads of older data stored with
     * the old type.
     */
    internal object Keys {
        val appTheme = stringPreferencesKey("app_theme")
        val appAccent = stringPreferencesKey("app_accent")
        val launcherIcon = stringPreferencesKey("launcher_icon")
        val readerTheme = stringPreferencesKey("reader_theme")
        val readerNavigationMode = stringPreferencesKey("reader_navigation_mode")
        val readerFont = stringPreferencesKey("reader_font")
        val readerTextAlign = stringPreferencesKey("reader_text_align")
        val hyphenation = booleanPreferencesKey("reader_hyphenation")
        val fontSize = floatPreferencesKey("font_size")
        val lineHeight = floatPreferencesKey("line_height")
        val horizontalMargin = intPreferencesKey("horizontal_margin")
        val verticalMargin = intPreferencesKey("vertical_margin")
        val paragraphSpacing = floatPreferencesKey("paragraph_spacing")
        val showClock = booleanPreferencesKey("show_clock")
        val showBattery = booleanPreferencesKey("show_battery")
        val showProgress = booleanPreferencesKey("show_progress")
        val keepScreenOn = booleanPreferencesKey("reader_keep_screen_on")
        val einkMode = booleanPreferencesKey("reader_eink_mode")
        val volumeNavigation = booleanPreferencesKey("reader_volume_navigation")
        /**
         * These hold Android KeyEvent codes. When absent, assignPageKey treats them as
         * KEYCODE_UNKNOWN.
         */
        val nextPageKey = intPreferencesKey("reader_next_page_key")
        val previousPageKey = intPreferencesKey("reader_previous_page_key")
        val fullscreen = booleanPreferencesKey("reader_fullscreen")
        val autoAdvance = booleanPreferencesKey("reader_auto_advance")
        val autoAdvanceSeconds = intPreferencesKey("reader_auto_advance_seconds")
        val tapNavigation = booleanPreferencesKey("tap_navigation")
        val swipeNavigation = booleanPreferencesKey("swipe_navigation")
    }
}
