/*
 * Holds the reader screen state: loading starts true, book, publication and locators start null,
 * progress starts at 0, and error is null unless set.
 */
package ru.selvelin.librum.reader

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import ru.selvelin.librum.data.db.BookEntity

data class ReaderState(
    val loading: Boolean = true,
    val book: BookEntity? = null,
    val publication: Publication? = null,
    val initialLocator: Locator? = null,
    val currentLocator: Locator? = null,
    val progress: Float = 0f,
    val error: String? = null
)
