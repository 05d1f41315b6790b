/*
 * Lists the categories that a parsed block can have.
 */
package ru.selvelin.librum.fb2

internal enum class Fb2BlockKind {
    TITLE,
    SUBTITLE,
    PARAGRAPH,
    POEM,
    CITE,
    EPIGRAPH,
    AUTHOR,
    IMAGE,
    SEPARATOR,
}
