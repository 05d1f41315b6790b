/*
 * Passes the enabled flag straight to the view model's setVolumeNavigation.
 */
package ru.selvelin.librum.reader

internal class SetVolumeNavigation(private val receiver: ReaderViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setVolumeNavigation(enabled)
    }
}
