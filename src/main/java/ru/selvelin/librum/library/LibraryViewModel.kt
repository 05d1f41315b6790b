/*
 * Backs LibraryScreen. It exposes the book list from BookDao as a StateFlow, imports a picked
 * document into a new row, and removes a book together with its files.
 */
package ru.selvelin.librum.library

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.selvelin.librum.LibrumApplication
import ru.selvelin.librum.data.db.BookDao
import ru.selvelin.librum.data.db.BookEntity
import ru.selvelin.librum.fb2.Fb2EpubRepository

class LibraryViewModel(application: Application) : AndroidViewModel(application) {

    private val dao: BookDao = (application as LibrumApplication).database.bookDao()

    /**
     * WhileSubscribed(5_000) keeps the query running for 5 s after the last collector leaves, so a
     * quick recreation of the screen does not restart it; emptyList is the value until the first
     * result.
     */
    val books: StateFlow<List<BookEntity>> =
        dao.observeAll().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** The book imported last, until the screen has scrolled to its row. */
    val importedId = MutableStateFlow<Long?>(null)

    /**
     * The read grant is kept so the book still opens after a restart; a provider that offers no
     * persistable grant throws SecurityException, and the book is added anyway.
     */
    fun import(uri: Uri) {
        viewModelScope.launch {
            val app = getApplication<Application>()
            try {
                app.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: SecurityException) {
            }
            // dao.insert returns the new row id, which LibraryScreen uses to scroll to the book.
            importedId.value = dao.insert(LocalBookImporter(app).import(uri))
        }
    }

    /**
     * Bookmarks and the reading position go with the row; the converted EPUB of an FB2, the cover and a
     * downloaded file (under filesDir) are deleted. A document the user picked (a content Uri) stays.
     */
    fun remove(book: BookEntity) {
        viewModelScope.launch {
            dao.deleteById(book.id)
            Fb2EpubRepository.deleteDerived(getApplication(), book.id)
            // Canonical paths resolve .. and links, and the trailing separator keeps a sibling
            // such as files2 from matching the files prefix, so only files under filesDir are
            // deleted.
            val filesDir = getApplication<Application>().filesDir.canonicalPath + File.separator
            // A content Uri has the scheme content and is filtered out; a plain path has no scheme
            // and parses to itself.
            listOfNotNull(book.coverPath, Uri.parse(book.fileUri).takeIf { it.scheme == null || it.scheme == "file" }?.path)
                .map(::File).filter { it.canonicalPath.startsWith(filesDir) }.forEach { it.delete() }
        }
    }
}
