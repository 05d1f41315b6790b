/*
 * Renders the OPDS entry at a given index of a lazy list as a row with a click action, followed by
 * a divider.
 */
package ru.selvelin.librum.opds

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.selvelin.librum.data.db.CatalogEntity
import ru.selvelin.librum.opds.model.OpdsItem

internal class OpdsItemContent(
    private val items: List<OpdsItem>,
    private val catalog: CatalogEntity,
    private val viewModel: OpdsBrowserViewModel,
    private val selectedBook: MutableState<OpdsItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        // The action is remembered with item and viewModel as keys, so recomposition reuses it
        // until either changes. selectedBook is not a key, so a new state object passed in would
        // not be picked up.
        val openNavigation = remember(item, viewModel) { OpdsItemAction(item, viewModel, selectedBook) }
        OpdsItemRow(item = item, catalog = catalog, onOpen = openNavigation)
        HorizontalDivider(
            modifier = Modifier.padding(start = if (item.isBook) 112.dp else 20.dp),
        )
    }
}
