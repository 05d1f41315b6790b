/*
 * Marks a range between two integer positions with one inline style.
 */
package ru.selvelin.librum.fb2

data class Fb2TextSpan(
    val start: Int,
    val end: Int,
    val style: Fb2InlineStyle,
)
