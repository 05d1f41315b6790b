package ru.selvelin.librum.data

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.selvelin.librum.LibrumApplication
import ru.selvelin.librum.data.db.AppDatabase
import ru.selvelin.librum.data.db.BookEntity
import ru.selvelin.librum.data.db.BookmarkEntity
import ru.selvelin.librum.data.db.CatalogEntity
import ru.selvelin.librum.data.db.ReadingPositionEntity
import ru.selvelin.librum.data.db.UserFontEntity

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {

    private val app = ApplicationProvider.getApplicationContext<LibrumApplication>()
    private val db get() = app.database

    @After
    fun closeDatabase() = db.close()

    private fun book(title: String, sourceUrl: String? = null) =
        BookEntity(title = title, fileUri = "file:///books/$title.epub", format = "EPUB", sourceUrl = sourceUrl)

    @Test
    fun booksReadBackAndReadingMovesABookToTheTop() = runBlocking {
        val full = BookEntity(
            title = "Война и мир", author = "Толстой", fileUri = "file:///books/wp.fb2", format = "FB2",
            progress = 0.25f, coverPath = "/covers/wp.png", series = "Классика", seriesIndex = 2.5f,
            sourceCatalogId = 7, sourceUrl = "http://127.0.0.1/wp.fb2",
        )
        val first = db.bookDao().insert(full)
        val second = db.bookDao().insert(book("Second"))
        assertEquals(full.copy(id = first), db.bookDao().getById(first))
        assertEquals(first, db.bookDao().getBySourceUrl("http://127.0.0.1/wp.fb2")?.id)
        assertNull(db.bookDao().getBySourceUrl("http://127.0.0.1/none.fb2"))
        // Never read: newest added first.
        assertEquals(listOf(second, first), db.bookDao().observeAll().first().map { it.id })

        db.bookDao().updateProgress(first, 0.75f)

        val updated = db.bookDao().getById(first)!!
        assertEquals(0.75f, updated.progress)
        assertTrue(updated.lastReadAt > 0)
        assertEquals(listOf(first, second), db.bookDao().observeAll().first().map { it.id })
    }

    @Test
    fun bookmarksFlowFollowsInsertsAndDeletesNewestFirst() = runBlocking {
        val bookId = db.bookDao().insert(book("Marked"))
        val lists = Channel<List<BookmarkEntity>>(Channel.UNLIMITED)
        val collector = launch(Dispatchers.IO) { db.bookmarkDao().observeForBook(bookId).collect { lists.send(it) } }
        suspend fun awaitLabels(labels: List<String?>) = withTimeout(5_000) {
            while (lists.receive().map { it.label } != labels) { }
        }
        awaitLabels(emptyList())

        val older = db.bookmarkDao().insert(
            BookmarkEntity(bookId = bookId, locator = "{}", label = "older", excerpt = "text", createdAt = 1_000),
        )
        db.bookmarkDao().insert(BookmarkEntity(bookId = bookId, locator = "{}", label = "newer", excerpt = null, createdAt = 2_000))
        awaitLabels(listOf("newer", "older"))
        assertEquals("text", db.bookmarkDao().getForBook(bookId).last().excerpt)

        // Another book's id does not match, so nothing is removed.
        db.bookmarkDao().deleteById(older, bookId + 1)
        db.bookmarkDao().deleteById(older, bookId)
        awaitLabels(listOf("newer"))
        collector.cancel()
    }

    @Test
    fun deletingABookRemovesItsBookmarksAndPosition() = runBlocking {
        val kept = db.bookDao().insert(book("Kept"))
        val removed = db.bookDao().insert(book("Removed"))
        for (id in listOf(kept, removed)) {
            db.bookmarkDao().insert(BookmarkEntity(bookId = id, locator = "{}", label = null, excerpt = null))
            db.readingPositionDao().save(ReadingPositionEntity(bookId = id, locator = "{}", progress = 0.5f))
        }

        db.bookDao().deleteById(removed)

        assertNull(db.bookDao().getById(removed))
        assertEquals(emptyList<BookmarkEntity>(), db.bookmarkDao().getForBook(removed))
        assertNull(db.readingPositionDao().get(removed))
        assertEquals(1, db.bookmarkDao().getForBook(kept).size)
        assertEquals(0.5f, db.readingPositionDao().get(kept)?.progress)
    }

    @Test
    fun catalogsAreListedInOrderAndDeleted() = runBlocking {
        val first = db.catalogDao().insert(CatalogEntity(name = "A", url = "http://127.0.0.1/a", username = "u", password = "p"))
        val second = db.catalogDao().insert(CatalogEntity(name = "B", url = "http://127.0.0.1/b"))
        assertEquals(listOf(first, second), db.catalogDao().observeAll().first().map { it.id })

        db.catalogDao().deleteById(first)

        assertEquals(
            listOf(CatalogEntity(id = second, name = "B", url = "http://127.0.0.1/b")),
            db.catalogDao().observeAll().first(),
        )
    }

    @Test
    fun rowsSurviveClosingAndReopeningTheDatabase() = runBlocking {
        val bookId = db.bookDao().insert(book("Stored"))
        val bookmark = BookmarkEntity(bookId = bookId, locator = "{\"href\":\"c1\"}", label = "Глава 1", excerpt = "Начало")
        val bookmarkId = db.bookmarkDao().insert(bookmark)
        val position = ReadingPositionEntity(bookId = bookId, locator = "{\"href\":\"c2\"}", progress = 0.3f, updatedAt = 5)
        db.readingPositionDao().save(position)
        val font = UserFontEntity("font-1", "Serif Bold", "Serif", "Bold", 700, false, "/fonts/serif.ttf", 1234, 9)
        db.userFontDao().save(font)
        val catalogId = db.catalogDao().insert(CatalogEntity(name = "Feed", url = "http://127.0.0.1/opds"))
        db.close()

        val reopened = Room.databaseBuilder(app, AppDatabase::class.java, "librum.db").build()
        try {
            assertEquals(book("Stored").copy(id = bookId), reopened.bookDao().getById(bookId))
            assertEquals(listOf(bookmark.copy(id = bookmarkId)), reopened.bookmarkDao().getForBook(bookId))
            assertEquals(position, reopened.readingPositionDao().get(bookId))
            assertEquals(font, reopened.userFontDao().getById("font-1"))
            assertEquals(1234L, reopened.userFontDao().totalSize())
            assertEquals(catalogId, reopened.catalogDao().observeAll().first().single().id)
        } finally {
            reopened.close()
        }
    }

    @Test
    fun versionOneFileMigratesKeepingItsRows() = runBlocking {
        // Written before anything opens the app's database, so its first query runs the migrations.
        val file = app.getDatabasePath("librum.db")
        file.parentFile?.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL(
                "CREATE TABLE books (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, title TEXT NOT NULL, " +
                    "author TEXT, fileUri TEXT NOT NULL, format TEXT NOT NULL, progress REAL NOT NULL)",
            )
            v1.execSQL(
                "CREATE TABLE catalogs (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, " +
                    "url TEXT NOT NULL, username TEXT, password TEXT)",
            )
            v1.execSQL(
                "INSERT INTO books (title, author, fileUri, format, progress) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>("Old", "Author", "file:///books/old.epub", "EPUB", 0.5),
            )
            v1.execSQL("INSERT INTO catalogs (name, url, username) VALUES (?, ?, ?)", arrayOf("Feed", "http://127.0.0.1/opds", "me"))
            v1.version = 1
        }

        val migrated = db.bookDao().getById(1)

        assertEquals(
            BookEntity(id = 1, title = "Old", author = "Author", fileUri = "file:///books/old.epub", format = "EPUB", progress = 0.5f),
            migrated,
        )
        assertEquals(
            listOf(CatalogEntity(id = 1, name = "Feed", url = "http://127.0.0.1/opds", username = "me")),
            db.catalogDao().observeAll().first(),
        )
        assertEquals(4, db.openHelper.readableDatabase.version)
    }
}
