/*
 * Lists the two tabs for reader navigation, contents and bookmarks.
 */
package ru.selvelin.librum.reader

internal enum class ReaderNavigationTab { CONTENTS, BOOKMARKS }
