/*
 * Drives the reader screen. It looks up a book record and opens EPUB files directly. FB2 and ZIP
 * books are first converted into an EPUB file, and the result is published as a ReaderState with
 * the publication, a starting locator and progress. Position changes reported through
 * onLocatorChanged update that state and schedule a debounced save of the locator and progress,
 * and closeReader flushes the newest locator before the screen leaves. Bookmarks of the loaded
 * book are observed from the database, and changes to them run under a mutex, with results sent on
 * a feedback flow. loadedBookId and latestLocator are the shared state that loading, saving and
 * bookmarking all read.
 */
package ru.selvelin.librum.reader

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import org.readium.r2.shared.publication.Locator
import ru.selvelin.librum.LibrumApplication
import ru.selvelin.librum.R
import ru.selvelin.librum.data.db.BookEntity
import ru.selvelin.librum.data.db.BookmarkEntity
import ru.selvelin.librum.data.db.ReadingPositionEntity
import ru.selvelin.librum.data.model.BookFormat
import ru.selvelin.librum.data.model.ReaderNavigationMode
import ru.selvelin.librum.data.model.ReaderSettings
import ru.selvelin.librum.data.model.ReaderTextAlign
import ru.selvelin.librum.data.model.ReaderTheme
import ru.selvelin.librum.data.model.UserFont
import ru.selvelin.librum.data.settings.SettingsRepository
import ru.selvelin.librum.fb2.Fb2EpubRepository
import ru.selvelin.librum.fb2.Fb2Position
import ru.selvelin.librum.fonts.FontRepository
import ru.selvelin.librum.fonts.UserFontRegistration
import ru.selvelin.librum.localization.LibrumText

class ReaderViewModel(application: Application) : AndroidViewModel(application) {
    private companion object {
        /**
         * Wait after the last locator change before writing it. Another change within 750 ms
         * cancels the waiting write, so a fast run of page turns stores only the place where
         * reading stopped.
         */
        const val POSITION_SAVE_DEBOUNCE_MS = 750L
    }

    private val database = (application as LibrumApplication).database
    private val readerRepository = ReaderRepository(application)
    private val fb2EpubRepository = Fb2EpubRepository(application)
    internal val settingsRepository = SettingsRepository(application)
    internal val fontRepository = FontRepository(application)

    /**
     * Collection upstream continues for five seconds after the last subscriber leaves, so a short
     * screen recreation does not restart it; ReaderSettings() defaults are shown until the first
     * stored value arrives.
     */
    val settings: StateFlow<ReaderSettings> = settingsRepository.readerSettings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ReaderSettings())

    /** Все шрифты пользователя, доступные для выбора в читалке. */
    val userFonts: StateFlow<List<UserFont>> = fontRepository.fonts
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Internal and mutable, unlike _state, so other code in the module can set it; the screen
     * reads it through activeUserFont.
     */
    internal val _activeUserFont = MutableStateFlow<UserFontRegistration?>(null)
    val activeUserFont: StateFlow<UserFontRegistration?> = _activeUserFont.asStateFlow()

    private val _state = MutableStateFlow(ReaderState())
    val state: StateFlow<ReaderState> = _state.asStateFlow()
    internal val _bookmarks = MutableStateFlow<List<BookmarkEntity>>(emptyList())
    val bookmarks: StateFlow<List<BookmarkEntity>> = _bookmarks.asStateFlow()
    /**
     * With extraBufferCapacity 8, tryEmit can succeed without suspending. With no replay, feedback
     * emitted while nobody collects is dropped.
     */
    private val _bookmarkFeedback = MutableSharedFlow<BookmarkFeedback>(extraBufferCapacity = 8)
    val bookmarkFeedback: SharedFlow<BookmarkFeedback> = _bookmarkFeedback.asSharedFlow()

    /**
     * Serialises the read-then-write bookmark steps, so two quick toggles at one place cannot both
     * find no bookmark and insert two rows.
     */
    private val bookmarkMutex = Mutex()
    /**
     * Keeps the position row and the book's progress column written as a pair when a debounced
     * save and a closeReader save overlap.
     */
    private val positionSaveMutex = Mutex()
    /**
     * Set synchronously in loadBook before any coroutine starts, so locator and bookmark calls
     * made while the book is still loading already use the new id.
     */
    private var loadedBookId: Long? = null
    private var bookmarkObservation: Job? = null
    private var pendingPositionSave: Job? = null
    private var loadJob: Job? = null
    /**
     * Newest known position, which closeReader saves. It is reset on each load and then seeded
     * with the restored locator.
     */
    private var latestLocator: Locator? = null

    init {
        viewModelScope.launch {
            // collectLatest cancels a font registration still in progress when the font changes
            // again, so only the newest font can set the value.
            val collector = ReaderViewModelUserFontCollector(this@ReaderViewModel)
            // Only changes of fontId reach the collector; edits to other settings are filtered out
            // by distinctUntilChanged.
            settingsRepository.readerSettings
                .map { it.fontId }
                .distinctUntilChanged()
                .collectLatest { collector(it) }
        }
    }

    fun loadBook(bookId: Long) {
        // A load that ended in an error has no publication, so calling again with the same id
        // retries instead of returning here; a load of that id still running is kept.
        if (loadedBookId == bookId && (_state.value.publication != null || _state.value.loading)) return
        loadedBookId = bookId
        // The previous book's bookmark stream is stopped and the list emptied, so the old book's
        // bookmarks never show for the new one.
        bookmarkObservation?.cancel()
        _bookmarks.value = emptyList()
        bookmarkObservation = viewModelScope.launch {
            val collector = ReaderViewModelBookmarkCollector(this@ReaderViewModel)
            database.bookmarkDao().observeForBook(bookId).collectLatest { collector(it) }
        }
        // A load of another book still running is cancelled, so it cannot replace this one's state.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // The old publication is closed before its state is replaced, because after this line
            // nothing else holds a reference to it.
            _state.value.publication?.close()
            // Setting loading to true makes a repeated loadBook for the same id return early while
            // this job runs.
            _state.value = ReaderState(loading = true)
            latestLocator = null
            val book = database.bookDao().getById(bookId)
            if (book == null) {
                _state.value = ReaderState(loading = false, error = LibrumText.get(R.string.librum_text_140, "Книга не найдена"))
                return@launch
            }
            // The stored format string is matched case-insensitively against the enum, so "epub"
            // gives EPUB; a name that does not match gives UNKNOWN.
            val format = runCatching { BookFormat.valueOf(book.format.uppercase()) }.getOrDefault(BookFormat.UNKNOWN)
            // Any format outside these four shows the unsupported message but keeps the book and
            // its progress in state.
            if (format !in listOf(BookFormat.EPUB, BookFormat.FB2, BookFormat.FB2_ZIP, BookFormat.ZIP)) {
                _state.value = ReaderState(loading = false, book = book, progress = book.progress, error = LibrumText.get(R.string.librum_text_141, "Формат книги пока не поддерживается"))
                return@launch
            }
            // The saved position is read once. It holds Readium locator JSON, or JSON that
            // Fb2Position can parse for converted books.
            val persistedPosition = database.readingPositionDao().get(bookId)
            if (format == BookFormat.EPUB) {
                openEpub(book, persistedPosition)
                return@launch
            }
            openFb2(book, format, persistedPosition)
        }
    }

    private suspend fun openEpub(book: BookEntity, persistedPosition: ReadingPositionEntity?) {
        // Malformed JSON gives a null locator, so the book opens at its start while the saved
        // progress is still shown.
        val initialLocator = persistedPosition?.locator?.let(::toReadiumLocator)
        openPublication(book, book.fileUri, initialLocator, persistedPosition?.progress ?: book.progress)
    }

    private suspend fun openPublication(
        book: BookEntity,
        publicationUri: String,
        initialLocator: Locator?,
        initialProgress: Float
    ) {
        // Seeded before opening, so closeReader called during the open saves the restored place
        // instead of nothing.
        latestLocator = initialLocator
        readerRepository.openEpub(publicationUri)
            .onSuccess {
                _state.value = ReaderState(
                    loading = false,
                    book = book,
                    publication = it,
                    initialLocator = initialLocator,
                    currentLocator = initialLocator,
                    progress = initialProgress
                )
            }
            .onFailure { showOpenError(book, it) }
    }

    private suspend fun openFb2(
        book: BookEntity,
        format: BookFormat,
        persistedPosition: ReadingPositionEntity?
    ) {
        // On a failed conversion the error is shown and the method returns without opening
        // anything.
        val prepared = fb2EpubRepository.prepare(book.id, book.fileUri, format).getOrElse {
            showOpenError(book, it)
            return
        }
        readerRepository.openEpub(prepared.file.toURI().toString())
            .onSuccess { publication ->
                val fb2Position = persistedPosition?.locator?.let { Fb2Position.fromJson(it) }
                val initialLocator = when {
                    fb2Position != null && persistedPosition != null -> {
                        // The block index is mapped to a reading-order index. For example, block
                        // 42 in chapter 3 becomes readingOrder[3] with fragment "b42" and the
                        // saved progress clamped to 0..1. An index outside the reading order gives
                        // a null locator, and the book opens at its start.
                        val chapterIndex = prepared.plan.chapterForBlock(fb2Position.blockIndex)
                        publication.readingOrder.getOrNull(chapterIndex)?.let(publication::locatorFromLink)
                            ?.copyWithLocations(
                                fragments = listOf("b${fb2Position.blockIndex}"),
                                totalProgression = persistedPosition.progress.toDouble().coerceIn(0.0, 1.0)
                            )
                    }
                    // If the saved JSON is not an FB2 block position, it is tried as a Readium
                    // locator.
                    persistedPosition != null -> persistedPosition.locator?.let(::toReadiumLocator)
                    else -> null
                }
                latestLocator = initialLocator
                _state.value = ReaderState(
                    loading = false,
                    book = book,
                    publication = publication,
                    initialLocator = initialLocator,
                    currentLocator = initialLocator,
                    progress = persistedPosition?.progress ?: book.progress
                )
            }
            .onFailure { showOpenError(book, it) }
    }

    /**
     * The exception's own message is preferred; the localised text is used only when that message
     * is null.
     */
    private fun showOpenError(book: BookEntity, error: Throwable) {
        _state.value = ReaderState(
            loading = false,
            book = book,
            progress = book.progress,
            error = error.message ?: LibrumText.get(R.string.librum_text_142, "Не удалось открыть книгу")
        )
    }

    fun onLocatorChanged(locator: Locator) {
        latestLocator = locator
        // totalProgression is clamped, so 1.02 becomes 1.0. A locator without it keeps the
        // previous progress instead of resetting it.
        val readiumProgress = locator.locations.totalProgression?.toFloat()?.coerceIn(0f, 1f)
        val preservedProgress = readiumProgress ?: _state.value.progress
        _state.value = _state.value.copy(currentLocator = locator, progress = preservedProgress)
        // Cancelling the previous wait is what makes the save debounced: only the last locator of
        // a burst is written.
        pendingPositionSave?.cancel()
        // The id is taken now, so a book opened before the save runs does not get this locator.
        val bookId = loadedBookId
        pendingPositionSave = viewModelScope.launch {
            delay(POSITION_SAVE_DEBOUNCE_MS)
            persistLocator(locator, bookId)
        }
    }

    /**
     * Saves the latest visible locator and then calls [onComplete], even if saving failed.
     */
    fun closeReader(onComplete: () -> Unit) {
        // The waiting save is dropped because latestLocator already holds the same or a newer
        // place, which is saved below.
        pendingPositionSave?.cancel()
        pendingPositionSave = null
        viewModelScope.launch {
            try {
                // This uses the default book id, read when the save runs.
                latestLocator?.let { persistLocator(it) }
            } finally {
                onComplete()
            }
        }
    }

    /**
     * Compares position keys instead of whole JSON, so the same place saved with different
     * surrounding text still matches. Bookmarks whose JSON cannot be parsed never match.
     */
    fun isBookmarked(locator: Locator?): Boolean = locator != null &&
        bookmarks.value.any { bookmark ->
            toReadiumLocator(bookmark.locator)?.let { it.bookmarkPosition() == locator.bookmarkPosition() } == true
        }

    fun toggleBookmark(locator: Locator?) {
        // With no book loaded, the call does nothing and sends no feedback.
        val bookId = loadedBookId ?: return
        if (locator == null) {
            // tryEmit is used because this branch runs outside a coroutine; the buffer of 8
            // absorbs it.
            _bookmarkFeedback.tryEmit(BookmarkFeedback.NOT_READY)
            return
        }
        viewModelScope.launch {
            try {
                bookmarkMutex.withLock {
                    // The bookmarks are read from the database, not from the observed flow, so
                    // under the mutex an earlier toggle that the flow has not delivered yet is
                    // still seen.
                    val existing = database.bookmarkDao().getForBook(bookId)
                        .firstOrNull { bookmark ->
                            toReadiumLocator(bookmark.locator)
                                ?.let { it.bookmarkPosition() == locator.bookmarkPosition() } == true
                        }
                    if (existing != null) {
                        database.bookmarkDao().deleteById(existing.id, bookId)
                        _bookmarkFeedback.emit(BookmarkFeedback.REMOVED)
                    } else {
                        // The label is the trimmed title, else the percentage of the book, else a
                        // generic text. For example, totalProgression 0.4237 rounds to 42 and
                        // gives "42% книги".
                        val progress = locator.locations.totalProgression?.coerceIn(0.0, 1.0)
                        val label = locator.title?.trim()?.takeIf { it.isNotEmpty() }
                            ?: progress?.let {
                                LibrumText.get(R.string.librum_text_143, "%1\$s%% книги", (it * 100).roundToInt())
                            }
                            ?: LibrumText.get(R.string.librum_text_119, "Место в книге")
                        // The highlight and following text are joined, runs of whitespace are
                        // collapsed and the result is capped at 180 characters; an empty result is
                        // stored as null.
                        val excerpt = listOfNotNull(locator.text.highlight, locator.text.after)
                            .joinToString(" ")
                            .replace(Regex("\\s+"), " ")
                            .trim()
                            .take(180)
                            .ifEmpty { null }
                        database.bookmarkDao().insert(
                            BookmarkEntity(
                                bookId = bookId,
                                locator = locator.toJSON().toString(),
                                label = label,
                                excerpt = excerpt
                            )
                        )
                        _bookmarkFeedback.emit(BookmarkFeedback.ADDED)
                    }
                }
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine stops instead of being
                // reported as an ERROR.
                throw failure
            } catch (_: Exception) {
                _bookmarkFeedback.emit(BookmarkFeedback.ERROR)
            }
        }
    }

    fun removeBookmark(id: Long) {
        val bookId = loadedBookId ?: return
        viewModelScope.launch {
            try {
                bookmarkMutex.withLock {
                    // The row is fetched before deleting it, so its position is still known for
                    // the check below.
                    val removed = database.bookmarkDao().getForBook(bookId).firstOrNull { it.id == id }
                    database.bookmarkDao().deleteById(id, bookId)
                    val removedPosition = removed?.locator?.let(::toReadiumLocator)?.bookmarkPosition()
                    val currentPosition = latestLocator?.bookmarkPosition()
                    // Feedback is sent only when the removed bookmark is at the current reading
                    // place; removing any other bookmark is silent.
                    if (removedPosition != null && removedPosition == currentPosition) {
                        _bookmarkFeedback.emit(BookmarkFeedback.REMOVED)
                    }
                }
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                _bookmarkFeedback.emit(BookmarkFeedback.ERROR)
            }
        }
    }

    /**
     * Returns null instead of throwing when the string is not valid locator JSON.
     */
    private fun toReadiumLocator(locatorJson: String): Locator? =
        runCatching { Locator.fromJSON(JSONObject(locatorJson)) }.getOrNull()

    /**
     * Builds the key from href plus the first available of position, progression, totalProgression
     * or fragments. Progressions are rounded to thousandths, so progression 0.12345 gives
     * "progression:123", and two places that round to the same thousandth share one key.
     */
    private fun Locator.bookmarkPosition(): String {
        val fragmentOrProgression = when {
            locations.position != null -> "position:${locations.position}"
            locations.progression != null -> "progression:${(locations.progression * 1_000.0).roundToInt()}"
            locations.totalProgression != null -> "total:${(locations.totalProgression * 1_000.0).roundToInt()}"
            else -> "fragment:${locations.fragments.joinToString("/")}"
        }
        return "$href|$fragmentOrProgression"
    }

    /**
     * Each setter launches and returns its Job. New values reach settings through the repository
     * flow, not from here.
     */
    fun setTheme(value: ReaderTheme) = viewModelScope.launch { settingsRepository.setReaderTheme(value) }
    fun setNavigationMode(value: ReaderNavigationMode) = viewModelScope.launch { settingsRepository.setReaderNavigationMode(value) }
    fun setFont(value: String) = viewModelScope.launch { settingsRepository.setReaderFont(value) }
    fun setFontSize(value: Float) = viewModelScope.launch { settingsRepository.setFontSize(value) }
    fun setLineHeight(value: Float) = viewModelScope.launch { settingsRepository.setLineHeight(value) }
    fun setHorizontalMargin(value: Int) = viewModelScope.launch { settingsRepository.setHorizontalMargin(value) }
    fun setVerticalMargin(value: Int) = viewModelScope.launch { settingsRepository.setVerticalMargin(value) }
    fun setParagraphSpacing(value: Float) = viewModelScope.launch { settingsRepository.setParagraphSpacing(value) }
    fun setTextAlign(value: ReaderTextAlign) = viewModelScope.launch { settingsRepository.setTextAlign(value) }
    fun setHyphenation(value: Boolean) = viewModelScope.launch { settingsRepository.setHyphenation(value) }
    fun setShowProgress(value: Boolean) = viewModelScope.launch { settingsRepository.setShowProgress(value) }
    fun setFullscreen(value: Boolean) = viewModelScope.launch { settingsRepository.setFullscreen(value) }
    fun setKeepScreenOn(value: Boolean) = viewModelScope.launch { settingsRepository.setKeepScreenOn(value) }
    fun setEinkMode(value: Boolean) = viewModelScope.launch { settingsRepository.setEinkMode(value) }
    fun setVolumeNavigation(value: Boolean) = viewModelScope.launch { settingsRepository.setVolumeNavigation(value) }
    /**
     * forward selects which page-turn direction the key code is assigned to.
     */
    fun assignPageKey(forward: Boolean, code: Int) = viewModelScope.launch {
        settingsRepository.assignPageKey(forward, code)
    }

    /** Auto page-turner: toggle and interval. */
    fun setAutoAdvance(value: Boolean) = viewModelScope.launch {
        settingsRepository.setAutoAdvance(value)
    }
    fun setAutoAdvanceSeconds(value: Int) = viewModelScope.launch {
        settingsRepository.setAutoAdvanceSeconds(value)
    }

    /**
     * The default is read when the save runs. onLocatorChanged passes the id it captured earlier,
     * so a save scheduled for one book never writes to a book opened later.
     */
    private suspend fun persistLocator(locator: Locator, savedBookId: Long? = loadedBookId) {
        val bookId = savedBookId ?: return
        // Uses the same clamp-and-fallback rule as onLocatorChanged, so the stored progress
        // matches what the screen showed.
        val progress = locator.locations.totalProgression?.toFloat()?.coerceIn(0f, 1f)
            ?: _state.value.progress
        positionSaveMutex.withLock {
            database.readingPositionDao().save(
                ReadingPositionEntity(
                    bookId = bookId,
                    locator = locator.toJSON().toString(),
                    progress = progress
                )
            )
            // The book's progress column is updated together with the position row, under the same
            // lock.
            database.bookDao().updateProgress(bookId, progress)
        }
    }

    override fun onCleared() {
        // A debounced save that is still waiting is dropped here; closeReader is the path that
        // writes the last locator.
        bookmarkObservation?.cancel()
        pendingPositionSave?.cancel()
        // The open publication is closed, since the ViewModel is its last holder.
        _state.value.publication?.close()
    }
}
