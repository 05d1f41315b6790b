/*
 * Lets a ReaderTextAlign callback reach the view model by forwarding it to setTextAlign.
 */
package ru.selvelin.librum.reader

import ru.selvelin.librum.data.model.ReaderTextAlign

internal class SetTextAlign(private val receiver: ReaderViewModel) : (ReaderTextAlign) -> Unit {
    override fun invoke(align: ReaderTextAlign) {
        receiver.setTextAlign(align)
    }
}
