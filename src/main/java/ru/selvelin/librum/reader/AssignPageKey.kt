/*
 * Forwards the next flag and key code to the view model's assignPageKey.
 */
package ru.selvelin.librum.reader

internal class AssignPageKey(private val receiver: ReaderViewModel) : (Boolean, Int) -> Unit {
    override fun invoke(next: Boolean, keyCode: Int) {
        receiver.assignPageKey(next, keyCode)
    }
}
