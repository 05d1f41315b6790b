/*
 * Describes a chapter as a half-open range of blocks with a title.
 */
package ru.selvelin.librum.fb2

internal data class Fb2Chapter(
    val firstBlock: Int,
    val lastBlockExclusive: Int,
    val title: String,
) {
    /**
     * Zero-pads firstBlock to four digits, so a firstBlock of 7 gives chapter-0007.xhtml.
     */
    val fileName: String get() = "chapter-%04d.xhtml".format(firstBlock)
}
