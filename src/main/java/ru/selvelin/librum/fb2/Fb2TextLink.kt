package ru.selvelin.librum.fb2

/**
 * A link over chars start until end of a block's text; target is the anchor id without "#".
 */
internal data class Fb2TextLink(
    val start: Int,
    val end: Int,
    val target: String,
)
