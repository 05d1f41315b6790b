/*
 * Holds the chapter list and maps a block index to a chapter.
 */
package ru.selvelin.librum.fb2

internal data class Fb2ConversionPlan(val chapters: List<Fb2Chapter>) {
    /**
     * Picks the last chapter in list order whose firstBlock is at or below index. With starts 0, 5
     * and 12, index 7 gives 1. If nothing matches, the -1 from indexOfLast becomes 0.
     */
    fun chapterForBlock(index: Int): Int = chapters.indexOfLast { it.firstBlock <= index }.coerceAtLeast(0)
}
