/*
 * Shows the library list, imports books through the system document picker and asks for
 * confirmation before removing one. LibraryViewModel supplies the books and importedId flows. The
 * screen scrolls to a newly imported row once it appears, then clears importedId. Each BookRow
 * decodes its own cover off the main thread and formats series, format and progress from the
 * BookEntity fields.
 */
package ru.selvelin.librum.library

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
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
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selvelin.librum.R
import ru.selvelin.librum.data.db.BookEntity
import ru.selvelin.librum.data.model.BookFormat
import ru.selvelin.librum.localization.LibrumText
import ru.selvelin.librum.ui.navigation.MainDestination

// FB2 has no registered type on many devices, so octet-stream lets the picker offer such files.
private val BOOK_MIME_TYPES = arrayOf(
    "application/epub+zip",
    "application/x-fictionbook+xml",
    "application/zip",
    "application/octet-stream",
)

/** The outer scaffold already pads for the system bars, so this one adds no insets. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(onOpenBook: (Long) -> Unit) {
    val viewModel: LibraryViewModel = viewModel()
    val books by viewModel.books.collectAsState()
    // The book waiting for removal to be confirmed; a non-null value shows the dialog at the end
    // of this function.
    var pendingRemoval by remember { mutableStateOf<BookEntity?>(null) }
    // The list is not newest first when some books were read, so the new row is found by its id.
    val importedId by viewModel.importedId.collectAsState()
    val listState = rememberLazyListState()
    // Keyed on books as well, because the insert id arrives before the Room flow emits the list
    // that holds it. Until then index stays -1, and the effect re-runs when the list updates. For
    // example, importedId 7 with ids [3, 7, 5] scrolls to item 1; each book is one lazy item, so
    // the two indices match.
    LaunchedEffect(importedId, books) {
        val index = books.indexOfFirst { it.id == importedId }
        if (index >= 0) {
            listState.animateScrollToItem(index)
            // Cleared after scrolling, so later list changes do not jump back to this row.
            viewModel.importedId.value = null
        }
    }
    // OpenDocument yields null when the picker is cancelled, and then nothing is imported.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(viewModel::import)
    }
    Scaffold(
        topBar = { TopAppBar(title = { Text(MainDestination.Library.label) }, windowInsets = WindowInsets(0)) },
        floatingActionButton = {
            FloatingActionButton(onClick = { picker.launch(BOOK_MIME_TYPES) }) {
                Icon(Icons.Outlined.Add, contentDescription = LibrumText.get(R.string.librum_text_052, "Добавить книгу"))
            }
        },
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        if (books.isEmpty()) {
            // Shown whenever the list is empty, which includes the moment before the flow's first
            // result.
            Box(Modifier.fillMaxSize().padding(padding).padding(24.dp), contentAlignment = Alignment.Center) {
                Text(
                    LibrumText.get(R.string.librum_text_053, "Библиотека пуста: добавьте EPUB или FB2 кнопкой «+»"),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // The bottom padding keeps the last delete button clear of the add button.
            LazyColumn(Modifier.fillMaxSize().padding(padding), listState, contentPadding = PaddingValues(bottom = 88.dp)) {
                // Keyed by id, so rows keep their produced cover state when the list reorders.
                items(books, key = { it.id }) { book ->
                    BookRow(book, onOpen = { onOpenBook(book.id) }, onRemove = { pendingRemoval = book })
                    // 84 dp is the 16 dp start padding plus the 52 dp cover plus the 16 dp spacer,
                    // so the divider starts under the text column.
                    HorizontalDivider(Modifier.padding(start = 84.dp))
                }
            }
        }
    }
    // Confirm removes the book through the view model and closes the dialog; dismissing or Cancel
    // only closes it.
    pendingRemoval?.let { book ->
        AlertDialog(
            onDismissRequest = { pendingRemoval = null },
            title = { Text(LibrumText.get(R.string.librum_text_055, "Удалить книгу?")) },
            text = { Text(LibrumText.get(R.string.librum_text_056, "«%1\$s» будет удалена из библиотеки вместе с закладками.", book.title)) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.remove(book)
                    pendingRemoval = null
                }) { Text(LibrumText.get(R.string.librum_text_059, "Удалить")) }
            },
            dismissButton = {
                TextButton(onClick = { pendingRemoval = null }) { Text(LibrumText.get(R.string.librum_text_060, "Отмена")) }
            },
        )
    }
}

@Composable
private fun BookRow(book: BookEntity, onOpen: () -> Unit, onRemove: () -> Unit) {
    // produceState restarts when coverPath changes, and decoding runs on the IO dispatcher.
    val cover by produceState<ImageBitmap?>(null, book.coverPath) {
        // With no path, or a file BitmapFactory cannot decode, the value stays null and the
        // placeholder box is drawn.
        value = book.coverPath?.let { path -> withContext(Dispatchers.IO) { BitmapFactory.decodeFile(path)?.asImageBitmap() } }
    }
    Row(
        Modifier.clickable(onClick = onOpen).padding(start = 16.dp, end = 4.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val coverModifier = Modifier.size(width = 52.dp, height = 76.dp).clip(RoundedCornerShape(4.dp))
        // Crop fills the 52 by 76 dp frame, cutting off the edges of covers with another aspect
        // ratio.
        cover?.let { Image(it, contentDescription = null, modifier = coverModifier, contentScale = ContentScale.Crop) }
            ?: Box(coverModifier.background(MaterialTheme.colorScheme.surfaceVariant))
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the text the width left between the cover and the delete button.
        Column(Modifier.weight(1f)) {
            Text(book.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            book.author?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            book.series?.let {
                // Float to BigDecimal goes through its decimal string, so 3.0 prints as 3, 2.5 as
                // 2.5 and 10.0 as 10; toPlainString keeps stripTrailingZeros from printing 1E+1.
                val number = book.seriesIndex?.toBigDecimal()?.stripTrailingZeros()?.toPlainString()
                // listOfNotNull drops a missing number, leaving just the series name; with a
                // number the line is the name, a dot, then the number.
                Text(listOfNotNull(it, number).joinToString(" · "), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // A stored name that matches no BookFormat entry, or UNKNOWN, shows the fallback text
            // instead of a format.
            val format = BookFormat.entries.firstOrNull { it.name == book.format }
                ?.takeIf { it != BookFormat.UNKNOWN }?.value?.uppercase()
                ?: LibrumText.get(R.string.librum_text_062, "Неизвестный формат")
            // Clamped to 0..1 before scaling: progress 0.456 gives 46, and 1.2 gives 100.
            val percent = (book.progress.coerceIn(0f, 1f) * 100).roundToInt()
            // %1$d takes the percent and %% prints a literal percent sign, so the line shows the
            // format, a dot, then something like 46%.
            Text(
                "$format · " + LibrumText.get(R.string.librum_text_061, "Прочитано %1\$d%%", percent),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        IconButton(onClick = onRemove) {
            // The description names the book, so screen readers can tell each row's delete button
            // apart.
            Icon(Icons.Outlined.Delete, contentDescription = LibrumText.get(R.string.librum_text_054, "Удалить «%1\$s»", book.title))
        }
    }
}
