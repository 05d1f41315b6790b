/*
 * Gathers a parsed book: title, authors and series metadata, the flat block list, anchor names
 * mapped to integers, images keyed by id, and an optional cover image id.
 */
package ru.selvelin.librum.fb2

internal data class Fb2Document(
    val title: String,
    val authors: List<String>,
    val language: String?,
    val series: String?,
    val seriesIndex: Float?,
    val blocks: List<Fb2Block>,
    val anchors: Map<String, Int>,
    val images: Map<String, Fb2Image>,
    val coverImageId: String?,
)
