/*
 * Holds a reader fragment that may be absent and forwards navigation calls to it. With no fragment
 * attached, navigateTo returns false, currentLocator returns null and advanceAutomatically returns
 * WAIT.
 */
package ru.selvelin.librum.reader

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator

internal class ReaderNavigatorHandle {
    var fragment: LibrumEpubFragment? = null

    fun navigateTo(link: Link) = fragment?.navigateTo(link) == true

    fun navigateTo(locator: Locator) = fragment?.navigateTo(locator) == true

    fun currentLocator() = fragment?.currentLocator()

    suspend fun advanceAutomatically(allow: () -> Boolean): AutoAdvanceResult =
        fragment?.advanceAutomatically(allow) ?: AutoAdvanceResult.WAIT
}
