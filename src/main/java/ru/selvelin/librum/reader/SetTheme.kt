/*
 * Lets a ReaderTheme callback reach the view model by forwarding it to setTheme.
 */
package ru.selvelin.librum.reader

import ru.selvelin.librum.data.model.ReaderTheme

internal class SetTheme(private val receiver: ReaderViewModel) : (ReaderTheme) -> Unit {
    override fun invoke(theme: ReaderTheme) {
        receiver.setTheme(theme)
    }
}
