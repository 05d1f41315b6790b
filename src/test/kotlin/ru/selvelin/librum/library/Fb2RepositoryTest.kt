/*
 * Robolectric tests of Fb2Repository on files written into the app's cache directory. A plain FB2
 * opened by absolute path and a ZIP opened by file URI must both yield their titles. For the ZIP,
 * the FB2 entry is chosen even though a text entry comes first and the FB2 entry's name is nested
 * and upper-case. An archive with no FB2 entry makes openSource fail with the localized message
 * for R.string.librum_text_051.
 */
package ru.selvelin.librum.library

import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.selvelin.librum.R
import ru.selvelin.librum.data.model.BookFormat
import ru.selvelin.librum.fb2.Fb2Repository
import ru.selvelin.librum.localization.LibrumText

@RunWith(RobolectricTestRunner::class)
class Fb2RepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val repository = Fb2Repository(context)

    /**
     * Overwrites any file of the same name left by an earlier test and returns it, so a test can
     * pass either its path or its URI.
     */
    private fun file(name: String, bytes: ByteArray) = File(context.cacheDir, name).apply { writeBytes(bytes) }

    @Test
    fun readsPlainPathsAndFileUrisAndTakesTheFb2EntryOfAnArchive() = runBlocking {
        val plain = file("a.fb2", TestBooks.fb2("Plain", "A", "B"))
        val zipped = file("b.zip", TestBooks.zip("cover.txt" to "x".toByteArray(), "dir/Book.FB2" to TestBooks.fb2("Zipped", "C", "D")))
        assertEquals("Plain", repository.open(plain.absolutePath, BookFormat.FB2).getOrThrow().title)
        assertEquals("Zipped", repository.open(zipped.toURI().toString(), BookFormat.ZIP).getOrThrow().title)
    }

    @Test
    fun anArchiveWithoutFb2FailsWithAMessage() = runBlocking {
        val zip = file("c.zip", TestBooks.zip("readme.txt" to "x".toByteArray()))
        val failure = repository.openSource(zip.absolutePath, BookFormat.FB2_ZIP).exceptionOrNull()
        assertEquals(LibrumText.get(R.string.librum_text_051, "В архиве нет FB2-файла"), failure?.message)
    }
}
