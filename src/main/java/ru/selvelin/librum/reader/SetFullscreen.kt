/*
 * Passes the enabled flag straight to the view model's setFullscreen.
 */
package ru.selvelin.librum.reader

internal class SetFullscreen(private val receiver: ReaderViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setFullscreen(enabled)
    }
}
