/*
 * Compose tests of the Catalogs tab against local HTTP servers that serve files from
 * stubs/opds/catalog. They run with the ru qualifier, so the Russian labels the tests type into
 * and match are the ones shown. serve starts a server, optionally requiring a login, and records
 * it so stopServers shuts every one down after each test. openCatalogsTab seeds catalog rows and
 * switches tabs, and all waiting goes through waitFor. The tests cover adding, browsing and
 * deleting a catalog, OPDS 2 ordering, a download repeated once the server is stopped, and the
 * error screens.
 */
package ru.selvelin.librum.opds

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.selvelin.librum.LibrumApplication
import ru.selvelin.librum.MainActivity
import ru.selvelin.librum.data.db.CatalogEntity
import ru.selvelin.librum.opds.model.OpdsItem

/** The Catalogs tab against the stand-in server in stubs/opds (StaticServer serving stubs/opds/catalog). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru")
class CatalogsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val servers = mutableListOf<HttpServer>()
    private val app get() = compose.activity.application as LibrumApplication

    @After
    fun stopServers() = servers.forEach { it.stop(0) }

    private fun serve(credentials: String? = null): String {
        val server = StaticServer.start(File("stubs/opds/catalog"), 0, credentials)
        servers += server
        // The port is the one the server reports after starting. The URL ends with a slash so a
        // file name such as root.xml can be appended.
        return "http://127.0.0.1:${server.address.port}/"
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // waitUntil alone does not run view-model coroutines started from the test; waitForIdle does.
    // The clock is advanced too, for the splash's delay.
    private fun waitFor(condition: () -> Boolean) {
        // Each round idles compose and then checks the condition. If it is not met, the compose
        // clock is advanced 50 ms and the thread sleeps 20 ms of real time, and after 15 seconds
        // check throws.
        val deadline = System.currentTimeMillis() + 15_000
        while (compose.waitForIdle().let { !condition() }) {
            check(System.currentTimeMillis() < deadline) { "not reached in 15 s" }
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(20)
        }
    }

    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    private fun openCatalogsTab(vararg catalogs: CatalogEntity) {
        runBlocking { catalogs.forEach { app.database.catalogDao().insert(it) } }
        waitFor { shown("Каталоги") }
        compose.onNodeWithText("Каталоги").performClick()
        waitFor { compose.onAllNodesWithText("Каталоги").fetchSemanticsNodes().size == 2 } // the tab and the screen title
    }

    @Test
    fun addOpenSectionBackAndDelete() {
        // The catalog is added through the dialog with the server's root.xml as its address.
        val url = serve() + "root.xml"
        openCatalogsTab()
        compose.onNodeWithContentDescription("Добавить каталог").performClick()
        compose.onNodeWithText("Название").performTextInput("Stand-in")
        compose.onNodeWithText("Адрес (URL)").performTextInput(url)
        compose.onNodeWithText("Добавить").performClick()
        waitFor { shown("Stand-in") }

        compose.onNodeWithText("Stand-in").performClick()
        waitFor { shown("Stand-in catalog") && shown("New books") }
        compose.onNodeWithText("New books").performClick()
        waitFor { shown("Tiny EPUB") && shown("Boris Example") }
        back()
        // Each back leaves one level: first the section's books disappear, then the catalog page
        // itself.
        waitFor { shown("Stand-in catalog") && !shown("Tiny EPUB") }
        back()
        waitFor { shown("Stand-in") && !shown("Stand-in catalog") }

        // A single delete button must match, which holds because this is the only catalog.
        compose.onNodeWithContentDescription("Удалить каталог").performClick()
        waitFor { !shown("Stand-in") }
    }

    @Test
    fun opds2ListsNavigationFirstAndDownloadsABookOnce() {
        val base = serve()
        val catalog = CatalogEntity(name = "Two", url = base + "opds2.json")
        openCatalogsTab(catalog)
        waitFor { shown("Two") }
        compose.onNodeWithText("Two").performClick()
        waitFor { shown("Tiny EPUB") }
        // opds2.json lists its publications before its navigation; the browser shows navigation first.
        val top = { text: String -> compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        // Top edges are compared in root coordinates, so the navigation entry must lie above the
        // publication on screen.
        assertTrue(top("New books (OPDS 1)") < top("Tiny EPUB"))

        compose.onNodeWithText("Tiny EPUB").performClick()
        compose.onNodeWithText("An EPUB 3 book of one chapter.").assertIsDisplayed()
        compose.onNodeWithText("Скачать").performClick()
        // This label appears once the download has finished, and only then are the row, file and
        // cover checked.
        waitFor { shown("Книга в библиотеке") }

        val bookUrl = base + "tiny.epub"
        // The row is found by the acquisition URL it came from. Its file must sit in
        // filesDir/books with the served bytes, and its cover in filesDir/covers with the bytes of
        // cover.png.
        val book = runBlocking { app.database.bookDao().getBySourceUrl(bookUrl) }!!
        assertEquals("EPUB", book.format)
        val file = File(URI(book.fileUri))
        assertEquals(File(app.filesDir, "books"), file.parentFile)
        assertTrue(File("stubs/opds/catalog/tiny.epub").readBytes().contentEquals(file.readBytes()))
        val cover = File(book.coverPath!!)
        assertEquals(File(app.filesDir, "covers"), cover.parentFile)
        assertTrue(File("stubs/opds/catalog/cover.png").readBytes().contentEquals(cover.readBytes()))

        // With the server gone, a second download of the same URL must still succeed: it never connects.
        servers.removeAt(0).stop(0)
        // A new view model, driven directly rather than through the UI, repeats the check and the
        // download for the same URL.
        val viewModel = OpdsBrowserViewModel(app)
        viewModel.openCatalog(catalog)
        val item = OpdsItem("Tiny EPUB", acquisitionUrl = bookUrl, acquisitionType = "application/epub+zip")
        var inLibrary: Boolean? = null
        // checkDownloaded answers through its callback. The wait needs both that answer and
        // downloadedUrl equal to the book's URL. It then expects true, no error and still exactly
        // one file in books.
        viewModel.checkDownloaded(item) { inLibrary = it }
        viewModel.downloadBook(item)
        waitFor { inLibrary != null && viewModel.state.value.downloadedUrl == bookUrl }
        assertEquals(true, inLibrary)
        assertNull(viewModel.state.value.downloadError)
        assertEquals(1, File(app.filesDir, "books").listFiles()!!.size)
    }

    @Test
    fun catalogErrorsShowTheirTextAndRetry() {
        // One server is open and one demands a login, so a missing path, a rejected login and a
        // refused login over HTTP each lead to their own message.
        val open = serve()
        val locked = serve("reader:secret")
        openCatalogsTab(
            CatalogEntity(name = "Missing", url = open + "missing.xml"),
            // OpdsClient sends no login over plain http, so the server's 401 is reached without one.
            CatalogEntity(name = "Locked", url = locked + "root.xml"),
            // The right login, but over http: refused before connecting, or the server would answer.
            CatalogEntity(name = "Plain login", url = locked + "root.xml", username = "reader", password = "secret"),
        )
        // For each catalog in turn, its error text and the retry button must show, then back
        // returns to the list for the next one.
        listOf(
            "Missing" to "OPDS-каталог не найден",
            "Locked" to "Каталог отклонил логин или пароль",
            "Plain login" to "Авторизация через обычный HTTP небезопасна. Используйте HTTPS.",
        ).forEach { (name, message) ->
            waitFor { shown(name) }
            compose.onNodeWithText(name).performClick()
            waitFor { shown(message) }
            compose.onNodeWithText("Повторить").assertIsDisplayed()
            back()
        }
    }
}
