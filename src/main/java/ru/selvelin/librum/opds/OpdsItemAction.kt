/*
 * Handles a click on a catalog entry. A book becomes the selected book in shared Compose state,
 * and any other entry opens its navigation URL; nothing happens if there is none.
 */
package ru.selvelin.librum.opds

import androidx.compose.runtime.MutableState
import ru.selvelin.librum.opds.model.OpdsItem

internal class OpdsItemAction(
    private val item: OpdsItem,
    private val viewModel: OpdsBrowserViewModel,
    private val selectedBook: MutableState<OpdsItem?>,
) : () -> Unit {
    override fun invoke() {
        if (item.isBook) {
            selectedBook.value = item
        } else {
            item.navigationUrl?.let(viewModel::openPage)
        }
    }
}
