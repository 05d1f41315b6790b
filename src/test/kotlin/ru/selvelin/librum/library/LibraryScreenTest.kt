/*
 * Compose tests of the library screen driven through MainActivity. Each import presses the add
 * button, checks that an ACTION_OPEN_DOCUMENT request was started, and answers it with a content
 * Uri whose bytes TestBooks registered. The stored rows are then read through bookDao to check the
 * format and cover, and removal goes through each book's delete button and its confirmation. setUp
 * registers the TestBooks provider so the picked Uri has a display name, then waits for the add
 * button before any test acts.
 */
package ru.selvelin.librum.library

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.selvelin.librum.LibrumApplication
import ru.selvelin.librum.MainActivity
import ru.selvelin.librum.R
import ru.selvelin.librum.data.db.BookEntity
import ru.selvelin.librum.data.model.BookFormat
import ru.selvelin.librum.fb2.Fb2EpubRepository
import ru.selvelin.librum.localization.LibrumText

/** Imports go through the screen's picker: the add button is pressed and the test answers the document request. */
@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val addLabel get() = LibrumText.get(R.string.librum_text_052, "Добавить книгу")
    private val app get() = compose.activity.application as LibrumApplication

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(TestBooks.Provider::class.java, TestBooks.AUTHORITY)
        waitFor(hasContentDescription(addLabel))
    }

    /**
     * Polls the semantics tree for up to ten seconds until a node matches, or, with present false,
     * until none does; a timeout fails the test.
     */
    private fun waitFor(matcher: androidx.compose.ui.test.SemanticsMatcher, present: Boolean = true) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }

    /**
     * Registers the bytes under a content Uri, presses add and takes the intent the activity
     * started from its shadow. It then delivers RESULT_OK with that Uri on the UI thread, as the
     * system picker would, and returns the Uri so a test can convert the same source later.
     */
    private fun pick(name: String, bytes: ByteArray): Uri {
        val uri = TestBooks.place(app, name, bytes)
        compose.onNodeWithContentDescription(addLabel).performClick()
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        compose.runOnUiThread { activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri)) }
        return uri
    }

    /**
     * Takes only the first emission of the observed list, giving a snapshot of the rows at that
     * moment.
     */
    private fun books(): List<BookEntity> = runBlocking { app.database.bookDao().observeAll().first() }

    @Test
    fun importedBooksShowTitleAuthorAndCover() {
        compose.onNodeWithText(LibrumText.get(R.string.librum_text_053, "Библиотека пуста: добавьте EPUB или FB2 кнопкой «+»")).assertExists()
        pick("garden.epub", TestBooks.epub("Winter Garden", "Anna Berg"))
        pick("river.fb2", TestBooks.fb2("River Tales", "Ivan", "Petrov"))
        pick("sea.fb2.zip", TestBooks.zip("sea.fb2" to TestBooks.fb2("Sea Tales", "Olga", "Lind")))
        waitFor(hasText("Winter Garden"))
        waitFor(hasText("River Tales"))
        waitFor(hasText("Sea Tales"))
        listOf("Anna Berg", "Ivan Petrov", "Olga Lind").forEach { compose.onNodeWithText(it).assertExists() }
        val stored = books().associateBy { it.title }
        // The stored format follows the picked file: .epub gives EPUB, a bare .fb2 gives FB2, and
        // an FB2 inside a .zip gives FB2_ZIP.
        assertEquals(listOf("EPUB", "FB2", "FB2_ZIP"), listOf("Winter Garden", "River Tales", "Sea Tales").map { stored.getValue(it).format })
        // Every import, FB2 ones included, must leave a cover file on disk; the title is the
        // assertion's message, so a failure names the book.
        stored.values.forEach { assertTrue(it.title, it.coverPath?.let(::File)?.isFile == true) }
    }

    @Test
    fun zipWithoutFb2AndUnknownFileKeepTheFileName() {
        pick("notes.zip", TestBooks.zip("readme.txt" to "hello".toByteArray()))
        pick("letter.txt", "plain text".toByteArray())
        waitFor(hasText("notes.zip"))
        waitFor(hasText("letter"))
        compose.onNodeWithText(LibrumText.get(R.string.librum_text_062, "Неизвестный формат"), substring = true).assertExists()
        // A ZIP without an FB2 entry keeps its whole file name, extension included, as title and
        // is stored as ZIP. An unrecognised .txt loses its extension and is stored as UNKNOWN.
        val stored = books().associate { it.title to it.format }
        assertEquals(mapOf("notes.zip" to "ZIP", "letter" to "UNKNOWN"), stored)
    }

    @Test
    fun removingABookDeletesItsRowAndConvertedEpub() {
        val bytes = TestBooks.fb2("River Tales", "Ivan", "Petrov")
        val uri = pick("river.fb2", bytes)
        waitFor(hasText("River Tales"))
        val book = books().single()
        // Converting the picked FB2 writes a cached EPUB whose name joins the book id, the literal
        // -v1- and the lowercase hex SHA-256 of the source bytes.
        val converted = runBlocking { Fb2EpubRepository(app).prepare(book.id, uri.toString(), BookFormat.FB2) }.getOrThrow().file
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        assertEquals("${book.id}-v1-$digest.epub", converted.name)

        // Removal takes two presses: the delete button, whose description embeds the title, and
        // then the confirmation.
        compose.onNodeWithContentDescription(LibrumText.get(R.string.librum_text_054, "Удалить «%1\$s»", "River Tales")).performClick()
        compose.onNodeWithText(LibrumText.get(R.string.librum_text_059, "Удалить")).performClick()
        waitFor(hasText("River Tales"), present = false)
        // The converted file is polled rather than checked once, since the row can leave the list
        // before the file is gone.
        compose.waitUntil(5_000) { !converted.exists() }
        assertTrue(books().isEmpty())
    }

    @Test
    fun removingADownloadedBookDeletesItsFileAndCoverButNotAPickedFile() {
        // One row points into filesDir/books with a cover in filesDir/covers, the other into
        // cacheDir. Removal must delete the first file and its cover but leave the cache file in
        // place.
        val (file, cover, picked) = listOf(File(app.filesDir, "books/d.epub"), File(app.filesDir, "covers/d.cover"), File(app.cacheDir, "picked.epub"))
        // The PNG bytes only give the files content. The parent directories are created first
        // because books and covers may not exist yet.
        listOf(file, cover, picked).forEach { it.parentFile?.mkdirs(); it.writeBytes(TestBooks.png()) }
        runBlocking {
            app.database.bookDao().insert(BookEntity(title = "Downloaded", fileUri = file.toURI().toString(), format = "EPUB", coverPath = cover.path))
            app.database.bookDao().insert(BookEntity(title = "Picked", fileUri = picked.toURI().toString(), format = "EPUB"))
        }
        listOf("Downloaded", "Picked").forEach { title ->
            waitFor(hasText(title))
            compose.onNodeWithContentDescription(LibrumText.get(R.string.librum_text_054, "Удалить «%1\$s»", title)).performClick()
            compose.onNodeWithText(LibrumText.get(R.string.librum_text_059, "Удалить")).performClick()
            waitFor(hasText(title), present = false)
        }
        compose.waitUntil(5_000) { !file.exists() && !cover.exists() }
        assertTrue(picked.exists())
    }
}
