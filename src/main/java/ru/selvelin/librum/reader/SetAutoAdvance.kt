/*
 * Passes the enabled flag straight to the view model's setAutoAdvance.
 */
package ru.selvelin.librum.reader

internal class SetAutoAdvance(private val receiver: ReaderViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setAutoAdvance(enabled)
    }
}
