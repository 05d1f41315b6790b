/*
 * Lists the two alignments that reader text can use.
 */
package ru.selvelin.librum.data.model

enum class ReaderTextAlign {
    LEFT,
    JUSTIFY
}
