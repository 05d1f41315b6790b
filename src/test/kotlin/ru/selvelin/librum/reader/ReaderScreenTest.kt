/*
 * Robolectric and Compose tests of the reader as it is opened from the library list. addBook
 * writes a book under filesDir/books and inserts its row, and a test opens it by clicking the
 * title. The page text is read from the publication view of the Readium navigator nested in
 * LibrumEpubFragment, and the progress from the bottom bar's percentage. One test turns pages by
 * key and tap and uses contents and bookmarks. Another restores an FB2 position and shows the
 * missing-file error. A third drives ReaderViewModel directly to check that overlapping loads keep
 * each book's state and position.
 */
package ru.selvelin.librum.reader

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.selvelin.librum.LibrumApplication
import ru.selvelin.librum.MainActivity
import ru.selvelin.librum.R
import ru.selvelin.librum.data.db.BookEntity
import ru.selvelin.librum.data.db.ReadingPositionEntity
import ru.selvelin.librum.data.settings.SettingsRepository
import ru.selvelin.librum.fb2.Fb2Position
import ru.selvelin.librum.library.TestBooks
import ru.selvelin.librum.localization.LibrumText

/** The reader as the app opens it from the library, on books built here. */
@RunWith(RobolectricTestRunner::class)
class ReaderScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application as LibrumApplication

    private fun addBook(title: String, name: String, bytes: ByteArray?, format: String): Long {
        val file = File(app.filesDir, "books/$name")
        // With null bytes no file is written, which leaves a row whose file does not exist.
        bytes?.let { file.parentFile!!.mkdirs(); file.writeBytes(it) }
        // Returns the new row's id, which the tests pass to positions and to loadBook.
        return runBlocking { app.database.bookDao().insert(BookEntity(title = title, fileUri = file.toURI().toString(), format = format)) }
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun open(title: String) {
        // Waits until any earlier reader has closed, so navigator() then finds the new book's
        // fragment rather than the one just left.
        compose.waitUntil(10_000) { navigator() == null }
        waitFor(hasText(title))
        compose.onNodeWithText(title).performClick()
    }

    private fun close() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * Null until both the reader fragment and its navigator child exist.
     */
    private fun navigator(): EpubNavigatorFragment? =
        (compose.activity.supportFragmentManager.findFragmentByTag(LibrumEpubFragment.TAG) as? LibrumEpubFragment)
            ?.childFragmentManager?.fragments?.filterIsInstance<EpubNavigatorFragment>()?.firstOrNull()

    /** Waits until the page shows [text] and the bottom bar [percent]. */
    private fun shows(text: String, percent: String) {
        compose.waitUntil(10_000) {
            // The page text is taken from the second child of the publication view, read as a
            // TextView.
            navigator()?.let { (it.publicationView.getChildAt(1) as TextView).text.contains(text) } == true
        }
        waitFor(hasText(percent))
    }

    /**
     * Sends a down and an up with the same timestamp, at the given fraction of the view's width
     * and at half its height. 0.5 is a middle tap, while 0.1 and 0.9 fall near the left and right
     * edges.
     */
    private fun tap(xFraction: Float) = compose.runOnUiThread {
        val view = navigator()!!.publicationView
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            val event = MotionEvent.obtain(time, time, action, view.width * xFraction, view.height / 2f, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    private fun click(description: String) {
        waitFor(hasContentDescription(description))
        compose.onNodeWithContentDescription(description).performClick()
    }

    private fun clickText(text: String) {
        waitFor(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun epubTurnsByKeyAndTapJumpsByContentsBookmarksAndKeepsItsPlace() {
        // N is made the next-page key before the book opens, so the key events below move to the
        // second chapter.
        runBlocking { SettingsRepository(app).assignPageKey(true, KeyEvent.KEYCODE_N) }
        addBook("Reader Book", "book.epub", TestBooks.epub("Reader Book", "Anna Berg"), "EPUB")
        open("Reader Book")
        shows("Text of One", "0%")

        compose.runOnUiThread {
            compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_N))
            compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_N))
        }
        // With two chapters in the spine, the start of the second shows as 50%.
        shows("Text of Two", "50%")

        val contents = LibrumText.get(R.string.librum_text_111, "Оглавление")
        // A middle tap shows the bars, which makes the contents button available.
        tap(0.5f)
        click(contents)
        clickText("One")
        shows("Text of One", "0%")
        // A tap at 90% of the width moves forward to chapter two.
        tap(0.9f)
        shows("Text of Two", "50%")

        val a11y = compose.activity.getSystemService(AccessibilityManager::class.java)
        // Enabling the shadow accessibility manager lets the test capture the announcements made
        // when a bookmark is added and removed.
        shadowOf(a11y).setEnabled(true)
        click(LibrumText.get(R.string.librum_text_113, "Добавить закладку"))
        click(contents)
        clickText(LibrumText.get(R.string.librum_text_112, "Закладки"))
        clickText("Two")
        click(LibrumText.get(R.string.librum_text_114, "Убрать закладку"))
        waitFor(hasContentDescription(LibrumText.get(R.string.librum_text_113, "Добавить закладку")))
        // Waits for two announcements, then requires exactly the added and removed texts, in that
        // order.
        compose.waitUntil(10_000) { shadowOf(a11y).sentAccessibilityEvents.count { it.eventType == AccessibilityEvent.TYPE_ANNOUNCEMENT } >= 2 }
        val announced = shadowOf(a11y).sentAccessibilityEvents.filter { it.eventType == AccessibilityEvent.TYPE_ANNOUNCEMENT }
            .map { it.text.joinToString() }
        assertEquals(listOf(app.getString(R.string.bookmark_added), app.getString(R.string.bookmark_removed)), announced)
        click(contents)
        clickText(LibrumText.get(R.string.librum_text_112, "Закладки"))
        // After removal the bookmark list is empty, and choosing Two from the contents keeps the
        // reader on chapter two for the reopen check.
        waitFor(hasText(LibrumText.get(R.string.librum_text_121, "Закладок нет")))
        clickText(contents)
        clickText("Two")

        // Closing and reopening must restore chapter two from the saved position.
        close()
        open("Reader Book")
        shows("Text of Two", "50%")

        // With tap turning off, an edge tap turns nothing but the middle still shows the bars.
        runBlocking { SettingsRepository(app).setTapNavigation(false) }
        compose.waitForIdle()
        tap(0.1f)
        tap(0.5f)
        waitFor(hasContentDescription(contents))
        shows("Text of Two", "50%")
    }

    @Test
    fun fb2ReturnsToItsBlockAndAMissingFileShowsTheError() {
        // 400 identical Alpha paragraphs make the first section long, so Beta can only appear on
        // the first page if the saved position is restored.
        val fb2 = """<?xml version="1.0" encoding="UTF-8"?><FictionBook xmlns="http://www.gribuser.ru/xml/fictionbook/2.0">
<description><title-info><book-title>River</book-title><lang>en</lang></title-info></description>
<body><section><title><p>Alpha</p></title>${"<p>Alpha text line.</p>".repeat(400)}</section>
<section><title><p>Beta</p></title><p>Beta text.</p></section></body></FictionBook>"""
        val id = addBook("River", "river.fb2", fb2.toByteArray(), "FB2")
        // Block 402 is Beta's paragraph: title 0, 400 paragraphs, title 401.
        runBlocking { app.database.readingPositionDao().save(ReadingPositionEntity(id, Fb2Position(1, 0, 402).toJson(), 0.5f)) }
        open("River")
        shows("Beta text.", "50%")
        // Reopening once more shows the position also holds after a load by the reader itself, not
        // only the seeded one.
        close()
        open("River")
        shows("Beta text.", "50%")
        close()

        // A row with no file must show the not-found error, and its back button must return to the
        // library list.
        addBook("Gone", "gone.epub", null, "EPUB")
        open("Gone")
        waitFor(hasText(LibrumText.get(R.string.librum_text_030, "Файл книги не найден")))
        clickText(LibrumText.get(R.string.librum_text_110, "Назад"))
        waitFor(hasText("River"))
    }

    /** The view model's work resumes on the main looper, which compose's waits do not run here. */
    private fun idleUntil(done: () -> Boolean) {
        // Polls every 10 ms and runs the main looper's pending tasks each round, failing with an
        // IllegalStateException after 10 seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun anotherBookOpenedMeanwhileKeepsItsOwnStateAndPosition() {
        val first = addBook("First", "first.epub", TestBooks.epub("First", "Anna Berg"), "EPUB")
        val second = addBook("Second", "second.epub", TestBooks.epub("Second", "Anna Berg"), "EPUB")
        // Held by the activity, so it is cleared with it and observes no later test's settings.
        val viewModel = ViewModelProvider(compose.activity)[ReaderViewModel::class.java]
        val positions = app.database.readingPositionDao()

        // The first book's slower load must not replace the missing book's error.
        viewModel.loadBook(first)
        // -1 matches no row. Once loading settles, the half-second sleep and a further idle give
        // the first book's load time to finish late; publication staying null shows its result was
        // dropped.
        viewModel.loadBook(-1)
        idleUntil { !viewModel.state.value.loading }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(viewModel.state.value.publication)

        // A page turned just before another book opens is saved for the book it was turned in.
        viewModel.loadBook(first)
        idleUntil { viewModel.state.value.publication != null }
        val publication = viewModel.state.value.publication!!
        // The locator of the second reading-order item is reported while the first book is loaded,
        // just before the second is requested. The one-second idle lets the save run, which must
        // land under the first id and leave the second book with no position.
        viewModel.onLocatorChanged(publication.locatorFromLink(publication.readingOrder[1])!!)
        viewModel.loadBook(second)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        idleUntil { runBlocking { positions.get(first) } != null }
        assertNull(runBlocking { positions.get(second) })
    }
}
