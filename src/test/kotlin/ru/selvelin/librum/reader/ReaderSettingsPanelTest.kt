/*
 * Drives the reader in MainActivity under Robolectric. Each test stores settings through
 * SettingsRepository, writes a four-chapter EPUB, inserts it into the app database and opens it
 * from the library. It then reaches the EpubNavigatorFragment under the reader fragment to check
 * what the settings panel changed. Time moves only through the helpers: idle steps the compose
 * clock and the main looper together. tapCenter and openPanel must run after openBook, because
 * they dispatch on the navigator's view.
 */
package ru.selvelin.librum.reader

import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.preferences.ColumnCount
import org.readium.r2.navigator.preferences.Spread
import org.readium.r2.navigator.preferences.Theme
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.selvelin.librum.LibrumApplication
import ru.selvelin.librum.MainActivity
import ru.selvelin.librum.data.db.BookEntity
import ru.selvelin.librum.data.model.BookFormat
import ru.selvelin.librum.data.model.ReaderNavigationMode
import ru.selvelin.librum.data.model.ReaderTheme
import ru.selvelin.librum.data.settings.SettingsRepository
import ru.selvelin.librum.library.TestBooks

/** The reader settings panel and auto-advance, in the app as it starts, with a four-chapter EPUB. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
class ReaderSettingsPanelTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Both are getters, so every use builds a new SettingsRepository over the same application
     * context, and no instance is held between calls.
     */
    private val app get() = ApplicationProvider.getApplicationContext<LibrumApplication>()
    private val repository get() = SettingsRepository(app)

    @Test
    fun fontSizeAndThemeFromThePanelReachTheNavigatorAndTheRepository() {
        // These values are stored before the book opens, so the reader starts at 18 sp (fontSize
        // 1.0) with the paper theme, and the slider and theme clicks below are real changes.
        runBlocking { repository.setFontSize(18f); repository.setReaderTheme(ReaderTheme.PAPER) }
        val navigator = openBook()
        openPanel()
        compose.onNodeWithText("Текст").performClick()
        // The first slider of the TEXT tab is the font size (12..36); 27 sp is 1.5 of the base 18.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(27f) }
        compose.onNodeWithText("Тёмная").performClick()
        // DataStore writes on its own thread, in real time; the main looper's clock has to move too.
        compose.waitUntil(10_000) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // Both changes must reach the navigator's submitted preferences, where 1.5 is 27 sp
            // over the 18 sp base. Each check waits 10 ms of real time and moves the looper 16 ms,
            // for up to 10 s.
            navigator.preferences.fontSize == 1.5 && navigator.preferences.theme == Theme.DARK
        }
        // The values are read only once the navigator shows both, so the stored values are checked
        // after the panel's changes took effect on screen.
        val stored = runBlocking { repository.readerSettings.first() }
        assertEquals(27f, stored.fontSize)
        assertEquals(ReaderTheme.DARK, stored.theme)
    }

    @Test
    fun autoAdvanceTurnsAfterTheIdleSecondsPausesUnderThePanelAndStopsAtTheEnd() {
        runBlocking { repository.setAutoAdvance(true); repository.setAutoAdvanceSeconds(5) }
        val navigator = openBook()
        // The position is index + 1 in the navigator's locator, so chapters c1..c4 are positions
        // 1..4.
        fun position() = navigator.currentLocator.value.locations.position
        // From here the compose clock moves only through idle, so the countdown runs on test time.
        compose.mainClock.autoAdvance = false
        // The first countdown began while the book opened; from the first turn on, each takes 5 s.
        repeat(60) { if (position() == 1) idle(100) }
        // idle(4_500) runs 47 frames, 4512 ms, which is short of the 5 s interval, so the position
        // is still 2. The next 1 s passes the interval and turns to 3.
        idle(4_500)
        assertEquals(2, position())
        idle(1_000)
        assertEquals(3, position())

        openPanel()
        // The panel stays open for 12 s, more than two intervals, with no turn, so the open panel
        // holds the countdown.
        idle(12_000)
        assertEquals(3, position())
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss))
            .performSemanticsAction(SemanticsActions.Dismiss)
        idle(1_000)
        tapCenter() // hides the reader's bars again, which also hold auto-advance back
        // 5.5 s after the bars are hidden is one interval, enough for one turn, to the fourth and
        // last chapter.
        idle(5_500)
        assertEquals(4, position())
        // Another 10 s, two intervals, brings no turn because c4 is the last resource. The 75%
        // matches its totalProgression in the navigator's locator, index / count = 3 / 4.
        idle(10_000)
        assertEquals(4, position())
        compose.onNodeWithText("Автолистание завершено: 75%").assertExists()
    }

    @Test
    fun topAndBottomMarginFromThePanelPadsThePage() {
        val navigator = openBook()
        val density = app.resources.displayMetrics.density
        fun topAndHeight() = IntArray(2).let { navigator.publicationView.getLocationInWindow(it); it[1] to navigator.publicationView.height }
        val (top, height) = topAndHeight()
        openPanel()
        compose.onNodeWithText("Отступы").performClick()
        // From the default 12 dp to 40 dp, above and below.
        compose.onNodeWithContentDescription("Поля сверху и снизу").performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        // Going from 12 to 40 dp adds 28 dp above and 28 dp below, so the view moves down 28 dp
        // and loses 56 dp of height. At density 2.0 that is 56 px lower and 112 px shorter.
        val expected = top + (28 * density).roundToInt() to height - (56 * density).roundToInt()
        // A timeout is swallowed so that the assertion below reports both the expected and the
        // actual pair.
        runCatching { compose.waitUntil(10_000) { idle(16); topAndHeight() == expected } }
        assertEquals(expected, topAndHeight())
    }

    @Test
    @Config(qualifiers = "ru-sw600dp-w960dp-h600dp-land")
    fun aTabletInLandscapeGetsTheTwoPageSpreadEvenWithAStoredScrollMode() {
        runBlocking { repository.setReaderNavigationMode(ReaderNavigationMode.SCROLL) }
        val navigator = openBook()
        // Spread and two columns come from the landscape tablet screen, not from the stored scroll
        // mode.
        assertEquals(Spread.ALWAYS, navigator.preferences.spread)
        assertEquals(ColumnCount.TWO, navigator.preferences.columnCount)
        openPanel()
        compose.onNodeWithText("Режим").performClick()
        compose.onNodeWithText("Свайп").assertExists()
        compose.onNodeWithText("Прокрутка").assertDoesNotExist()
    }

    /**
     * Moves both clocks: the compose one (effects, so the countdown) and the main looper's, whose
     * frames release what the app posts to the main thread.
     */
    private fun idle(millis: Long) {
        // idle runs in 96 ms frames until the clock reaches the end, so it can overshoot by up to
        // 95 ms; for example, idle(100) moves 192 ms.
        val end = compose.mainClock.currentTime + millis
        while (compose.mainClock.currentTime < end) {
            compose.mainClock.advanceTimeBy(96)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(96))
            compose.waitForIdle()
        }
    }

    /** Inserts the book, opens it from the library and waits until the navigator shows its first chapter. */
    private fun openBook(): EpubNavigatorFragment {
        val file = File(app.filesDir, "four.epub").apply { writeBytes(epub()) }
        runBlocking {
            app.database.bookDao().insert(
                BookEntity(title = "Four chapters", fileUri = Uri.fromFile(file).toString(), format = BookFormat.EPUB.name)
            )
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Four chapters").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Four chapters").performClick()
        // The navigator exists only once the reader fragment has added it as a child; until then
        // navigator() is null.
        compose.waitUntil(10_000) { navigator()?.currentLocator?.value != null }
        return navigator()!!
    }

    private fun readerFragment() =
        compose.activity.supportFragmentManager.findFragmentByTag(LibrumEpubFragment.TAG) as? LibrumEpubFragment

    private fun navigator() =
        readerFragment()?.childFragmentManager?.fragments?.filterIsInstance<EpubNavigatorFragment>()?.firstOrNull()

    /** A tap in the middle of the page toggles the reader's bars. */
    private fun tapCenter() {
        // Down and up go straight to the navigator's view on the UI thread, 40 ms apart at the
        // same point. That keeps them within touch slop, so the view reports one tap to its
        // listeners.
        compose.runOnUiThread {
            val view = navigator()!!.publicationView
            val x = view.width / 2f
            val y = view.height / 2f
            val time = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, x, y, 0))
        }
        idle(500)
    }

    /** Shows the bars and opens the settings panel from their gear. */
    private fun openPanel() {
        tapCenter()
        compose.onNodeWithContentDescription("Настройки чтения").performClick()
        idle(1_000)
    }

    private fun epub(): ByteArray {
        val ids = (1..4).map { "c$it" }
        fun chapter(id: String) =
            """<?xml version="1.0" encoding="UTF-8"?><html xmlns="http://www.w3.org/1999/xhtml"><head><title>$id</title></head><body><h1>$id</h1><p>Text of $id.</p></body></html>"""
        val manifest = ids.joinToString("") { """<item id="$it" href="$it.xhtml" media-type="application/xhtml+xml"/>""" }
        val spine = ids.joinToString("") { """<itemref idref="$it"/>""" }
        val nav = ids.joinToString("") { """<li><a href="$it.xhtml">$it</a></li>""" }
        // mimetype comes first, as the EPUB container format expects. container.xml points to
        // OEBPS/content.opf, whose spine lists c1..c4 in order and whose nav item supplies the
        // table of contents. The manifest, spine and TOC are all built from the same ids, so they
        // always agree.
        return TestBooks.zip(
            "mimetype" to "application/epub+zip".toByteArray(),
            "META-INF/container.xml" to """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""".toByteArray(),
            "OEBPS/content.opf" to """<?xml version="1.0" encoding="UTF-8"?><package xmlns="http://www.idpf.org/2007/opf" version="3.0" unique-identifier="uid"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:identifier id="uid">four</dc:identifier><dc:title>Four chapters</dc:title><dc:language>en</dc:language></metadata><manifest><item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>$manifest</manifest><spine>$spine</spine></package>""".toByteArray(),
            "OEBPS/nav.xhtml" to """<?xml version="1.0" encoding="UTF-8"?><html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops"><head><title>Contents</title></head><body><nav epub:type="toc"><ol>$nav</ol></nav></body></html>""".toByteArray(),
            *ids.map { "OEBPS/$it.xhtml" to chapter(it).toByteArray() }.toTypedArray(),
        )
    }
}
