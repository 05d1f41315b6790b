/*
 * Holds one parsed block of book content: its kind, text, inline spans, links, optional image id,
 * and its section and paragraph position.
 */
package ru.selvelin.librum.fb2

internal data class Fb2Block(
    val kind: Fb2BlockKind,
    val text: String = "",
    val spans: List<Fb2TextSpan> = emptyList(),
    val links: List<Fb2TextLink> = emptyList(),
    val imageId: String? = null,
    val section: Int,
    val paragraph: Int,
    val level: Int = 0,
)
