/*
 * Copies each emitted bookmark list into the view model's bookmark state, replacing the previous
 * list.
 */
package ru.selvelin.librum.reader

import ru.selvelin.librum.data.db.BookmarkEntity

internal class ReaderViewModelBookmarkCollector(private val viewModel: ReaderViewModel) {
    suspend operator fun invoke(value: List<BookmarkEntity>) {
        viewModel._bookmarks.value = value
    }
}
