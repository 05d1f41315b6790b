/*
 * Drives browsing of an OPDS catalog and downloading books from it, publishing everything the
 * screen shows through one state flow. openCatalog must come first, because open and downloadBook
 * return silently while no catalog is set. Navigation keeps a stack of earlier page URLs: openPage
 * pushes the current one, goBack pops it, and open loads the feed in a coroutine that replaces any
 * earlier load. downloadBook allows one transfer at a time. It writes a .part file, moves it to a
 * hash-named file, stores a cover and inserts a book row, reporting progress and errors through
 * the same state.
 */
package ru.selvelin.librum.opds

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.selvelin.librum.LibrumApplication
import ru.selvelin.librum.R
import ru.selvelin.librum.data.db.BookEntity
import ru.selvelin.librum.data.db.CatalogEntity
import ru.selvelin.librum.data.model.BookFormat
import ru.selvelin.librum.localization.LibrumText
import ru.selvelin.librum.opds.model.OpdsItem
import ru.selvelin.librum.opds.network.OpdsClient

class OpdsBrowserViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val app = application as LibrumApplication
    private val client = OpdsClient()
    private val bookDao = app.database.bookDao()
    /**
     * Pages shown before the current one, most recent last. The current URL is never in this list;
     * it lives in the state.
     */
    private val history = ArrayList<String>()
    /**
     * Holds only the latest feed load, so that open can cancel it and an older response cannot
     * overwrite the state of a newer page.
     */
    private var requestJob: Job? = null
    private var downloadJob: Job? = null
    private var catalog: CatalogEntity? = null

    private val _state = MutableStateFlow(OpdsBrowserState())
    val state: StateFlow<OpdsBrowserState> = _state.asStateFlow()

    fun openCatalog(catalog: CatalogEntity) {
        this.catalog = catalog
        history.clear()
        open(catalog.url)
    }

    fun openPage(
        url: String,
    ) {
        val currentUrl = _state.value.currentUrl
        // Reopening the page already shown pushes nothing, so reloading it adds no extra back
        // step.
        if (currentUrl != null && currentUrl != url) {
            history += currentUrl
        }
        open(url)
    }

    fun retry() {
        // Reloads the current page without changing history; it does nothing before the first page
        // has been opened.
        _state.value.currentUrl?.let(::open)
    }

    fun clearDownloadError() {
        _state.value = _state.value.copy(downloadError = null)
    }

    fun goBack(): Boolean {
        if (history.isEmpty()) return false

        // Pops before calling open, so the canGoBack value that open computes already reflects the
        // shorter stack.
        val previousUrl = history.removeAt(history.lastIndex)
        open(previousUrl)
        return true
    }

    fun checkDownloaded(
        item: OpdsItem,
        callback: (Boolean) -> Unit,
    ) {
        // Without an acquisition URL the callback runs at once with false. Otherwise it runs
        // later, from a coroutine, after the database lookup.
        val sourceUrl = item.acquisitionUrl ?: return callback(false)
        viewModelScope.launch {
            callback(bookDao.getBySourceUrl(sourceUrl) != null)
        }
    }

    fun downloadBook(
        item: OpdsItem,
    ) {
        val catalog = catalog ?: return
        val sourceUrl = item.acquisitionUrl ?: return
        // Only one download runs at a time. A second request during a transfer is ignored, not
        // queued.
        // The job is checked rather than downloadingUrl, which is set only after the lookup below.
        if (downloadJob?.isActive == true) return

        downloadJob?.cancel()
        downloadJob = viewModelScope.launch {
            val existing = bookDao.getBySourceUrl(sourceUrl)
            // A book with the same source URL is already in the library, so it is marked as
            // downloaded without fetching it again.
            if (existing != null) {
                _state.value = _state.value.copy(
                    downloadedUrl = sourceUrl,
                    downloadError = null,
                )
                return@launch
            }

            _state.value = _state.value.copy(
                downloadingUrl = sourceUrl,
                downloadProgress = 0f,
                downloadError = null,
            )

            try {
                val format = detectFormat(sourceUrl, item.acquisitionType)
                check(format != BookFormat.UNKNOWN) { LibrumText.get(R.string.librum_text_082, "Не удалось определить формат книги") }

                val booksDirectory = File(getApplication<Application>().filesDir, "books")
                booksDirectory.mkdirs()

                // The first 20 hex characters of the SHA-256 of the URL (80 bits) name the file,
                // so the same URL always maps to the same book and cover names.
                val hash = sha256(sourceUrl).take(20)
                val extension = when (format) {
                    BookFormat.EPUB -> ".epub"
                    BookFormat.FB2 -> ".fb2"
                    BookFormat.FB2_ZIP -> ".fb2.zip"
                    BookFormat.ZIP -> ".zip"
                    BookFormat.UNKNOWN -> ".book"
                }
                val targetFile = File(booksDirectory, hash + extension)
                // The transfer writes to this .part file, so an interrupted download never leaves
                // a half-written file under the final name.
                val temporaryFile = File(booksDirectory, "$hash$extension.part")

                // getOrThrow turns a failed result into an exception, and the catch below clears
                // the progress and reports it.
                client.downloadToFile(sourceUrl, catalog, temporaryFile) { progress ->
                    _state.value = _state.value.copy(downloadProgress = progress)
                }.getOrThrow()

                if (targetFile.exists()) targetFile.delete()
                // If renaming fails, the part file is copied over the target and then deleted.
                if (!temporaryFile.renameTo(targetFile)) {
                    temporaryFile.copyTo(targetFile, overwrite = true)
                    temporaryFile.delete()
                }

                // A missing or failed cover yields null and does not fail the download.
                val coverPath = saveCover(item, catalog, hash)
                bookDao.insert(
                    BookEntity(
                        title = item.title,
                        author = item.author,
                        fileUri = targetFile.toURI().toString(),
                        format = format.name,
                        coverPath = coverPath,
                        sourceCatalogId = catalog.id,
                        sourceUrl = sourceUrl,
                    ),
                )
                _state.value = _state.value.copy(
                    downloadingUrl = null,
                    downloadProgress = null,
                    downloadedUrl = sourceUrl,
                    downloadError = null,
                )
            } catch (error: Exception) {
                // Only the in-progress fields are cleared; downloadedUrl keeps whatever value it
                // had before.
                _state.value = _state.value.copy(
                    downloadingUrl = null,
                    downloadProgress = null,
                    downloadError = error.message ?: LibrumText.get(R.string.librum_text_083, "Не удалось скачать книгу"),
                )
            }
        }
    }

    private suspend fun saveCover(
        item: OpdsItem,
        catalog: CatalogEntity,
        hash: String,
    ): String? {
        val imageUrl = item.imageUrl ?: return null
        val bytes = client.loadImage(imageUrl, catalog).getOrNull() ?: return null
        // Images over 15 × 1024 × 1024 = 15,728,640 bytes are dropped, and the book is saved
        // without a cover.
        if (bytes.size > 15 * 1024 * 1024) return null

        val directory = File(getApplication<Application>().filesDir, "covers")
        directory.mkdirs()
        // Uses the book's hash, so the cover pairs with its file and overwrites any earlier cover
        // for the same URL.
        val file = File(directory, "$hash.cover")
        file.writeBytes(bytes)
        return file.absolutePath
    }

    private fun detectFormat(
        url: String,
        mimeType: String?,
    ): BookFormat {
        // A .fb2.zip path wins first, then the MIME type, then the plain extension. For example,
        // "application/fb2+zip" contains both "application/fb2" and "zip", so it gives FB2_ZIP; a
        // null type falls back to the extension.
        val mime = mimeType.orEmpty().lowercase()
        // Parsing drops the query and fragment, so the extension is read from the path alone; a
        // URL that fails to parse is used whole.
        val path = try {
            URI(url).path.orEmpty()
        } catch (e: Exception) {
            url
        }
        val extensionFormat = BookFormat.fromFileName(path)
        if (extensionFormat == BookFormat.FB2_ZIP) return BookFormat.FB2_ZIP

        return when {
            mime.contains("application/epub+zip") -> BookFormat.EPUB
            (mime.contains("fictionbook") || mime.contains("application/fb2")) && mime.contains("zip") -> BookFormat.FB2_ZIP
            mime.contains("fictionbook") || mime.contains("application/fb2") -> BookFormat.FB2
            else -> extensionFormat
        }
    }

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the 32-byte digest yields 64 characters.
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private fun open(url: String) {
        val catalog = catalog ?: return
        requestJob?.cancel()
        requestJob = viewModelScope.launch {
            // Sets loading and the new URL before the request, so the screen switches at once. The
            // previous feed stays in place until the new one arrives.
            _state.value = _state.value.copy(
                loading = true,
                error = null,
                currentUrl = url,
                canGoBack = history.isNotEmpty(),
            )
            // On failure the old feed is kept and only the error is set; currentUrl already points
            // at the failed page, so retry reloads that page.
            client.load(url, catalog)
                .onSuccess { feed ->
                    _state.value = _state.value.copy(
                        loading = false,
                        feed = feed,
                        error = null,
                        currentUrl = url,
                        canGoBack = history.isNotEmpty(),
                    )
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(
                        loading = false,
                        error = throwable.message ?: LibrumText.get(R.string.librum_text_080, "Не удалось открыть каталог"),
                        canGoBack = history.isNotEmpty(),
                    )
                }
        }
    }
}
