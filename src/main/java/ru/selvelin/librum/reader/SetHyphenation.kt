/*
 * Passes the enabled flag straight to the view model's setHyphenation.
 */
package ru.selvelin.librum.reader

internal class SetHyphenation(private val receiver: ReaderViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setHyphenation(enabled)
    }
}
