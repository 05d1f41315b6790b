/*
 * Drives the Settings tab of MainActivity under Robolectric. Each test opens a section by its
 * label, works its controls through clicks, semantics actions and key presses, and reads the
 * stored values back through SettingsRepository or the raw DataStore. The writes the app launches
 * finish on their own schedule, so values are compared through eventually, which idles compose
 * until they match or 5 s pass. The @After hook empties the store, so each test starts from the
 * defaults.
 */
package ru.selvelin.librum.settings

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.selvelin.librum.MainActivity
import ru.selvelin.librum.data.model.AppTheme
import ru.selvelin.librum.data.model.LauncherIcon
import ru.selvelin.librum.data.model.ReaderFont
import ru.selvelin.librum.data.settings.SettingsRepository
import ru.selvelin.librum.data.settings.librumDataStore

/** The Settings tab as the app shows it; stored values are read back through SettingsRepository. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
class SettingsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * One repository serves the test instance, reading the same DataStore the app writes.
     */
    private val repository = SettingsRepository(context)

    // The DataStore instance outlives a test in this JVM: put every setting back to its default.
    // The clear waits behind any edit queued on the main thread, so it runs on its own thread
    // while the main looper keeps going.
    @After
    fun clearSettings() {
        // The thread ends when the edit completes. Until then the loop keeps running main-looper
        // tasks and joins for 10 ms at a time, so neither side waits on the other.
        val clear = thread { runBlocking { context.librumDataStore.edit { it.clear() } } }
        while (clear.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            clear.join(10)
        }
    }

    private fun reader() = runBlocking { repository.readerSettings.first() }

    /**
     * Fetching nodes gives an empty list rather than failing when none match, so the text can be
     * polled for up to 10 s.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    // Waits for the stored value (idling the app so its launched writes run), then compares, so a
    // mismatch fails with both values.
    private fun <T> eventually(expected: T, read: suspend () -> T) {
        // Each check idles compose first so that launched writes can run; the wait lasts at most 5
        // s.
        runCatching { compose.waitUntil(5_000) { compose.waitForIdle(); runBlocking { read() } == expected } }
        assertEquals(expected, runBlocking { read() })
    }

    /**
     * The helper goes to the Settings tab, then scrolls the section's entry into view before
     * clicking it, since the list may hold it below the screen.
     */
    private fun open(section: String) {
        waitFor("Настройки")
        compose.onNodeWithText("Настройки").performClick()
        waitFor(section)
        compose.onNodeWithText(section).performScrollTo().performClick()
    }

    private fun back() = compose.onNodeWithContentDescription("Назад").performClick()

    @Test
    fun themeFontSizeAndSecondsAreStoredClamped() {
        open("Оформление")
        compose.onAllNodesWithText("Тёмная")[0].performClick()
        eventually(AppTheme.DARK) { repository.appSettings.first().theme }
        back()
        compose.onNodeWithText("Текст").performClick()
        // 40 is past the 12..36 font range, so the stored size must be clamped to 36.
        compose.onNodeWithContentDescription("Размер шрифта").performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        eventually(36f) { reader().fontSize }
        back()
        compose.onNodeWithText("Автолистание").performClick()
        // 90 s must be stored as 60, the top of the seconds range.
        compose.onNodeWithContentDescription("Секунд на страницу").performSemanticsAction(SemanticsActions.SetProgress) { it(90f) }
        eventually(60) { reader().autoAdvanceSeconds }
    }

    @Test
    @Config(qualifiers = "ru-sw600dp-w960dp-h600dp")
    fun tabletShowsTheSidebarBesideTheSectionWithoutScrollMode() {
        open("Режим чтения")
        waitFor("Листание")
        // On this layout, swipe is offered and scroll is not, as in the reader's mode tab.
        assertTrue(compose.onAllNodesWithText("Свайп").fetchSemanticsNodes().isNotEmpty())
        assertTrue(compose.onAllNodesWithText("Прокрутка").fetchSemanticsNodes().isEmpty())
        // The appearance entry is clicked without going back, which works only because the list
        // stays beside the open section.
        compose.onNodeWithText("Оформление").performClick()
        waitFor("Тема приложения")
    }

    @Test
    fun volumeKeysAndPageKeyAssignment() {
        runBlocking {
            // Volume keys are turned off and both page keys are unassigned, so the switch below
            // starts from off.
            repository.setVolumeNavigation(false)
            repository.assignPageKey(true, KeyEvent.KEYCODE_UNKNOWN)
            repository.assignPageKey(false, KeyEvent.KEYCODE_UNKNOWN)
        }
        open("Режим чтения")
        val keys = suspend { repository.readerSettings.first().let { it.nextPageKey to it.previousPageKey } }
        compose.onNodeWithText("Листать клавишами громкости").performScrollTo().performClick()
        // Turning volume keys on binds next to volume down and previous to volume up.
        eventually(KeyEvent.KEYCODE_VOLUME_DOWN to KeyEvent.KEYCODE_VOLUME_UP, keys)
        // Volume up is the previous-page key; assigning it to "next" clears "previous".
        assignKey(0, KeyEvent.KEYCODE_VOLUME_UP)
        eventually(KeyEvent.KEYCODE_VOLUME_UP to KeyEvent.KEYCODE_UNKNOWN, keys)
        // Index 1 is the second assign button, the previous-page key.
        assignKey(1, KeyEvent.KEYCODE_PAGE_UP)
        eventually(KeyEvent.KEYCODE_VOLUME_UP to KeyEvent.KEYCODE_PAGE_UP, keys)
        // Turning volume keys off clears only the binding that holds a volume key.
        compose.onNodeWithText("Листать клавишами громкости").performScrollTo().performClick()
        eventually(KeyEvent.KEYCODE_UNKNOWN to KeyEvent.KEYCODE_PAGE_UP, keys)
    }

    @Test
    fun clockBatteryTapAndSwipeSwitchesAreStored() {
        open("Режим чтения")
        listOf("Показывать часы", "Показывать заряд", "Листать касанием", "Листать свайпом").forEach {
            // Each switch gets one click, and all four must then be stored as false, so each
            // starts out true.
            compose.onNodeWithText(it).performScrollTo().performClick()
        }
        eventually(listOf(false, false, false, false)) {
            reader().let { listOf(it.showClock, it.showBattery, it.tapNavigation, it.swipeNavigation) }
        }
    }

    private fun assignKey(index: Int, code: Int) {
        compose.onAllNodesWithText("Назначить")[index].performScrollTo().performClick()
        // While capturing, the prompt node must consume the key down; performKeyPress returns
        // whether it was consumed.
        val capture = compose.onNodeWithText("Нажмите клавишу…").performScrollTo()
        assertTrue(capture.performKeyPress(androidx.compose.ui.input.key.KeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))))
    }

    @Test
    fun legacyValuesAreMigratedAtStart() {
        val store = context.librumDataStore
        runBlocking {
            // Raw strings are written straight under the repository's keys, without going through
            // the repository.
            store.edit {
                it[SettingsRepository.Keys.readerTheme] = "OLED"
                it[SettingsRepository.Keys.readerFont] = "Comic Sans"
            }
        }
        // Recreating the activity runs the start-up path again, which must rewrite both values.
        compose.activityRule.scenario.recreate()
        eventually("DARK") { store.data.first()[SettingsRepository.Keys.readerTheme] }
        eventually(ReaderFont.NOTO_SERIF.id) { store.data.first()[SettingsRepository.Keys.readerFont] }
    }

    @Test
    fun userFontImportSelectAndDelete() {
        // Noto Serif is set first; deleting the imported family later must bring this id back.
        runBlocking { repository.setReaderFont(ReaderFont.NOTO_SERIF.id) }
        open("Шрифт")
        val font = File(context.cacheDir, "DejaVuSans.ttf")
        // The source is a real TTF on the machine that runs the tests; copyTo throws
        // NoSuchFileException if it is absent.
        File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").copyTo(font, overwrite = true)
        pickFont(Uri.fromFile(font))
        waitFor("DejaVu Sans")
        // Importing selects the font at once, and its id carries the user: prefix.
        eventually(true) { reader().fontId.startsWith("user:") }
        val fontId = reader().fontId
        compose.onNodeWithText("Закрыть").performScrollTo().performClick()
        waitFor("Добавить шрифт (TTF/OTF)")
        assertTrue(compose.onAllNodesWithText("Закрыть").fetchSemanticsNodes().isEmpty())
        // The same bytes give the same font: still one family, same id.
        pickFont(Uri.fromFile(font))
        waitFor("Закрыть")
        assertEquals(1, compose.onAllNodesWithText("DejaVu Sans").fetchSemanticsNodes().size)
        assertEquals(fontId, reader().fontId)
        // Text bytes under a .ttf name must be refused, so the check goes by content, not by
        // extension.
        val text = File(context.cacheDir, "notes.ttf").apply { writeText("These are not the bytes of any font.") }
        pickFont(Uri.fromFile(text))
        waitFor("Поддерживаются только настоящие TTF и OTF")
        // Deleting the selected family returns the reader font to Noto Serif and removes its row.
        compose.onNodeWithContentDescription("Удалить семейство DejaVu Sans").performScrollTo().performClick()
        eventually(ReaderFont.NOTO_SERIF.id) { reader().fontId }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("DejaVu Sans").fetchSemanticsNodes().isEmpty() }
    }

    private fun pickFont(uri: Uri) {
        compose.onNodeWithText("Добавить шрифт (TTF/OTF)").performScrollTo().performClick()
        compose.waitForIdle()
        // Robolectric records started activities instead of launching them, and the request holds
        // the picker intent.
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertTrue(request.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.contains("font/ttf"))
        // RESULT_OK with the file URI is fed back to the activity's result callback, as the
        // document picker would.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun launcherIconLeavesOnlyItsAliasEnabled() {
        open("Иконка приложения")
        compose.onNodeWithText("Монохромная").performScrollTo().performClick()
        eventually(LauncherIcon.MONO) { repository.appSettings.first().launcherIcon }
        LauncherIcon.entries.forEach { icon ->
            val alias = ComponentName(context.packageName, "${context.packageName}.${icon.aliasName}")
            val expected = if (icon == LauncherIcon.MONO) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            // icon.name labels a failure; every alias but MONO must be disabled.
            assertEquals(icon.name, expected, context.packageManager.getComponentEnabledSetting(alias))
        }
    }

    @Test
    fun englishShowsAfterRecreation() {
        open("Язык")
        compose.onNodeWithText("English").performClick()
        waitFor("Settings")
    }
}
