/*
 * Lists the groups of reader settings as five fixed constants.
 */
package ru.selvelin.librum.reader

internal enum class ReaderSettingsCategory { FONT, TEXT, MARGINS, MODE, AUTO }
