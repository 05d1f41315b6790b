/*
 * Records whether the device is treated as a tablet and whether pages are shown as a spread.
 */
package ru.selvelin.librum.reader

internal data class ReaderLayoutPolicy(
    val tablet: Boolean,
    val spread: Boolean,
)
