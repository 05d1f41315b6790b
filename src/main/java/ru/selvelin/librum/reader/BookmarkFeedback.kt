/*
 * Lists the outcomes a bookmark action can report, including two failure states.
 */
package ru.selvelin.librum.reader

enum class BookmarkFeedback {
    ADDED, REMOVED, NOT_READY, ERROR
}
