/*
 * Holds the reader window's display flags: fullscreen, dark and e-ink modes.
 */
package ru.selvelin.librum.reader

data class ReaderWindowState(
    val fullscreen: Boolean,
    val dark: Boolean,
    val eink: Boolean = false,
)
