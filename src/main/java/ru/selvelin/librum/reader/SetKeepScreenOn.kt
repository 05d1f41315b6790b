/*
 * Passes the enabled flag straight to the view model's setKeepScreenOn.
 */
package ru.selvelin.librum.reader

internal class SetKeepScreenOn(private val receiver: ReaderViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setKeepScreenOn(enabled)
    }
}
