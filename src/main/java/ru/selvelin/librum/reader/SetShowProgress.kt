/*
 * Passes the enabled flag straight to the view model's setShowProgress.
 */
package ru.selvelin.librum.reader

internal class SetShowProgress(private val receiver: ReaderViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setShowProgress(enabled)
    }
}
