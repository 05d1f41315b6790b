/*
 * Passes each received Locator straight to the view model's onLocatorChanged handler.
 */
package ru.selvelin.librum.reader

import org.readium.r2.shared.publication.Locator

internal class OnLocatorChanged(private val receiver: ReaderViewModel) : (Locator) -> Unit {
    override fun invoke(locator: Locator) {
        receiver.onLocatorChanged(locator)
    }
}
