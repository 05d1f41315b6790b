/*
 * Maps a file name's extension to a book format, giving UNKNOWN when nothing matches.
 */
package ru.selvelin.librum.data.model

enum class BookFormat(val value: String) {
    EPUB("epub"),
    FB2("fb2"),
    FB2_ZIP("fb2.zip"),
    ZIP("zip"),
    UNKNOWN("unknown");

    companion object {
        fun fromFileName(fileName: String): BookFormat {
            // Matching ignores case, so "A.EPUB" yields EPUB.
            val lowerName = fileName.lowercase()

            // Longer suffixes are tested first, so "a.fb2.zip" yields FB2_ZIP, not ZIP, and
            // "a.epub.zip" yields ZIP.
            return when {
                lowerName.endsWith(".fb2.zip") -> FB2_ZIP

                lowerName.endsWith(".epub.zip") -> ZIP

                lowerName.endsWith(".epub") -> EPUB

                lowerName.endsWith(".fb2") -> FB2

                lowerName.endsWith(".zip") -> ZIP

                else -> UNKNOWN
            }
        }
    }
}
