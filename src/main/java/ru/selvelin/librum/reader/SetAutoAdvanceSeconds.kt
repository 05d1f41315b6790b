/*
 * Passes the seconds value unchanged to the view model's setAutoAdvanceSeconds.
 */
package ru.selvelin.librum.reader

internal class SetAutoAdvanceSeconds(private val receiver: ReaderViewModel) : (Int) -> Unit {
    override fun invoke(seconds: Int) {
        receiver.setAutoAdvanceSeconds(seconds)
    }
}
