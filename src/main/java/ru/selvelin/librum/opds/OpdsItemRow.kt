package ru.selvelin.librum.opds

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.selvelin.librum.data.db.CatalogEntity
import ru.selvelin.librum.opds.model.OpdsItem
import ru.selvelin.librum.opds.network.OpdsClient
import ru.selvelin.librum.opds.network.OpdsImageCache

/** Title and author; books also show their image (20 dp + 72 dp + 20 dp, where OpdsItemContent's divider starts). */
@Composable
internal fun OpdsItemRow(item: OpdsItem, catalog: CatalogEntity, onOpen: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (item.isBook) OpdsCover(item.imageUrl, catalog, Modifier.size(width = 72.dp, height = 108.dp))
        Column(Modifier.weight(1f)) {
            Text(item.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            item.author?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (item.isNavigation) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
    }
}

/** The image at url through OpdsImageCache; a plain box while there is none. */
@Composable
internal fun OpdsCover(url: String?, catalog: CatalogEntity, modifier: Modifier) {
    var image by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(url, catalog) {
        image = url?.let { OpdsImageCache.load(it, catalog, OpdsClient()) }?.asImageBitmap()
    }
    val shaped = modifier.clip(RoundedCornerShape(4.dp))
    image?.let { Image(it, contentDescription = null, modifier = shaped, contentScale = ContentScale.Crop) }
        ?: Box(shaped.background(MaterialTheme.colorScheme.surfaceVariant))
}
