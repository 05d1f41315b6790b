/*
 * Describes one catalog feed entry, classified by which of its optional links are present.
 */
package ru.selvelin.librum.opds.model

data class OpdsItem(
    val title: String,
    val author: String? = null,
    val description: String? = null,
    val imageUrl: String? = null,
    val navigationUrl: String? = null,
    val acquisitionUrl: String? = null,
    val acquisitionType: String? = null
) {
    val isBook: Boolean
        get() = acquisitionUrl != null

    /**
     * An entry with both links counts as a book, not as navigation.
     */
    val isNavigation: Boolean
        get() = navigationUrl != null && acquisitionUrl == null
}
