/*
 * Lists the saved OPDS catalogs from CatalogViewModel, opens one in OpdsBrowserScreen, and adds or
 * deletes catalogs. The open catalog and the add-dialog flag are local remembered state, so
 * leaving the screen resets them. While a catalog is open, the function returns after showing the
 * browser and composes nothing else.
 */
package ru.selvelin.librum.opds

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.selvelin.librum.R
import ru.selvelin.librum.data.db.CatalogEntity
import ru.selvelin.librum.localization.LibrumText

/** The saved catalogs; an opened catalog shows the OPDS browser in place of the list. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogsScreen() {
    val viewModel: CatalogViewModel = viewModel()
    val catalogs by viewModel.catalogs.collectAsState()
    // The catalog shown in the browser; null shows the list.
    var opened by remember { mutableStateOf<CatalogEntity?>(null) }
    // True while AddCatalogDialog is shown.
    var adding by remember { mutableStateOf(false) }
    // onExit clears opened, which recomposes this function back into the list.
    opened?.let { catalog ->
        OpdsBrowserScreen(catalog = catalog, onExit = { opened = null })
        // The early return skips the list, the add button and the dialog while browsing.
        return
    }
    // The Box lets the add button float over the list at the bottom end.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The navigation scaffold around this screen already pads for the system bars.
            TopAppBar(title = { Text(LibrumText.get(R.string.librum_text_058, "Каталоги")) }, windowInsets = WindowInsets(0, 0, 0, 0))
            // With no catalogs, the hint sits above an empty LazyColumn.
            if (catalogs.isEmpty()) {
                Text(
                    LibrumText.get(R.string.librum_text_071, "Каталогов пока нет. Добавьте OPDS-каталог кнопкой «+»."),
                    Modifier.padding(20.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The bottom padding keeps the last delete button clear of the add button.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 88.dp)) {
                // Keyed by id, so rows follow their catalog across inserts and deletes.
                items(catalogs, key = { it.id }) { catalog ->
                    ListItem(
                        headlineContent = { Text(catalog.name) },
                        supportingContent = { Text(catalog.url, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        trailingContent = {
                            IconButton(onClick = { viewModel.deleteCatalog(catalog) }) {
                                // The button deletes the catalog at once on tap, with no
                                // confirmation step; the label describes it for screen readers.
                                Icon(Icons.Outlined.Delete, LibrumText.get(R.string.librum_text_081, "Удалить каталог"))
                            }
                        },
                        modifier = Modifier.clickable { opened = catalog },
                    )
                    HorizontalDivider()
                }
            }
        }
        // Placed 16 dp in from the bottom end corner of the Box, over the list.
        FloatingActionButton(onClick = { adding = true }, modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)) {
            Icon(Icons.Filled.Add, LibrumText.get(R.string.librum_text_072, "Добавить каталог"))
        }
    }
    if (adding) {
        // The four values arrive as typed and untrimmed; the dialog closes right after addCatalog
        // is called.
        AddCatalogDialog(onDismiss = { adding = false }) { name, url, login, password ->
            viewModel.addCatalog(name, url, login, password)
            adding = false
        }
    }
}

/**
 * Collects name, URL, login and password and hands them to onAdd in that order.
 */
@Composable
private fun AddCatalogDialog(onDismiss: () -> Unit, onAdd: (String, String, String, String) -> Unit) {
    // Field state lives inside the dialog, and closing removes the dialog from composition, so the
    // fields start empty each time it opens.
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(LibrumText.get(R.string.librum_text_072, "Добавить каталог")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each field writes back through its own lambda, so typing recomposes the dialog
                // with the new value.
                OutlinedTextField(name, { name = it }, label = { Text(LibrumText.get(R.string.librum_text_073, "Название")) }, singleLine = true)
                // KeyboardType.Uri only changes the keyboard; the text is not checked as a URL
                // here.
                OutlinedTextField(
                    url, { url = it },
                    label = { Text(LibrumText.get(R.string.librum_text_074, "Адрес (URL)")) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
                // Login is optional, and an empty string is passed on as it is.
                OutlinedTextField(login, { login = it }, label = { Text(LibrumText.get(R.string.librum_text_075, "Логин (необязательно)")) }, singleLine = true)
                // Masked on screen and given a password keyboard.
                OutlinedTextField(
                    password, { password = it },
                    label = { Text(LibrumText.get(R.string.librum_text_076, "Пароль")) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onAdd(name, url, login, password) }, enabled = name.isNotBlank() && url.isNotBlank()) {
                // The button is enabled only when name and URL are not blank, so whitespace-only
                // entries cannot be added; login and password may stay empty.
                Text(LibrumText.get(R.string.librum_text_077, "Добавить"))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(LibrumText.get(R.string.librum_text_060, "Отмена")) } },
    )
}
