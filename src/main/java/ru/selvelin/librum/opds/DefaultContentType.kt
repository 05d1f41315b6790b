/*
 * A content-type function that yields null for every item.
 */
package ru.selvelin.librum.opds

internal object DefaultContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
