/*
 * Passes the enabled flag straight to the view model's setEinkMode.
 */
package ru.selvelin.librum.reader

internal class SetEinkMode(private val receiver: ReaderViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setEinkMode(enabled)
    }
}
