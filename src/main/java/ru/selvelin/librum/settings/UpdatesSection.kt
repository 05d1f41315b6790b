package ru.selvelin.librum.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.selvelin.librum.R
import ru.selvelin.librum.localization.LibrumText
import ru.selvelin.librum.updates.UpdateUiState

@Composable
internal fun UpdatesSection(
    state: UpdateUiState,
    currentVersion: String,
    onCheck: () -> Unit,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = LibrumText.get(R.string.librum_text_214, "Текущая версия: %1\$s", currentVersion),
            style = MaterialTheme.typography.bodyLarge
        )
        Button(onClick = onCheck, enabled = !state.checking && !state.downloading) {
            Text(LibrumText.get(R.string.librum_text_215, "Проверить обновления"))
        }
        if (state.checking) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        state.latestVersion?.let { version ->
            Text(
                text = if (state.available != null) {
                    LibrumText.get(R.string.librum_text_216, "Доступна версия %1\$s", version)
                } else {
                    LibrumText.get(R.string.librum_text_217, "Последняя версия: %1\$s", version)
                },
                style = MaterialTheme.typography.titleMedium
            )
        }
        if (state.available != null) {
            if (state.readyToInstall) {
                Button(onClick = onInstall) { Text(LibrumText.get(R.string.librum_text_218, "Установить")) }
            } else {
                Button(onClick = onDownload, enabled = !state.downloading) {
                    Text(LibrumText.get(R.string.librum_text_100, "Скачать"))
                }
            }
        }
        if (state.downloading) {
            LinearProgressIndicator(progress = { state.progress / 100f }, modifier = Modifier.fillMaxWidth())
            Text("${state.progress}%", style = MaterialTheme.typography.bodyMedium)
        }
        state.message?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        state.error?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error) }
    }
}
