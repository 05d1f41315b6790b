/*
 * Holds a catalog feed's title and its ordered list of entries.
 */
package ru.selvelin.librum.opds.model

data class OpdsFeed(
    val title: String,
    val items: List<OpdsItem>
)
