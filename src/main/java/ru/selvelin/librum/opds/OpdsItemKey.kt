/*
 * Turns a per-item key function into an index lookup over items.
 */
package ru.selvelin.librum.opds

internal class OpdsItemKey(
    private val key: ((Any?) -> Any),
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
