/*
 * Lists the outcomes an auto-advance step can report: moved, ended, or waiting.
 */
package ru.selvelin.librum.reader

internal enum class AutoAdvanceResult {
    MOVED, END, WAIT
}
