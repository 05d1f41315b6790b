package ru.selvelin.librum.reader

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ru.selvelin.librum.R
import ru.selvelin.librum.data.model.ReaderFont
import ru.selvelin.librum.data.model.ReaderSettings
import ru.selvelin.librum.data.model.ReaderTextAlign
import ru.selvelin.librum.data.model.ReaderTheme
import ru.selvelin.librum.localization.LibrumText
import ru.selvelin.librum.settings.Option
import ru.selvelin.librum.settings.SliderRow
import ru.selvelin.librum.settings.SwitchRow
import ru.selvelin.librum.settings.pageKeyName
import ru.selvelin.librum.settings.readerThemeLabel
import ru.selvelin.librum.settings.textAlignLabel

/** Reading settings inside the reader: one tab per category, each change goes to the view model. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReaderSettingsPanel(
    viewModel: ReaderViewModel,
    settings: ReaderSettings,
    category: ReaderSettingsCategory,
    onCategoryChange: (ReaderSettingsCategory) -> Unit,
    tablet: Boolean,
    onDismiss: () -> Unit,
) {
    val setTheme = remember(viewModel) { SetTheme(viewModel) }
    val setTextAlign = remember(viewModel) { SetTextAlign(viewModel) }
    val setHyphenation = remember(viewModel) { SetHyphenation(viewModel) }
    val setShowProgress = remember(viewModel) { SetShowProgress(viewModel) }
    val setFullscreen = remember(viewModel) { SetFullscreen(viewModel) }
    val setKeepScreenOn = remember(viewModel) { SetKeepScreenOn(viewModel) }
    val setEinkMode = remember(viewModel) { SetEinkMode(viewModel) }
    val setVolumeNavigation = remember(viewModel) { SetVolumeNavigation(viewModel) }
    val assignPageKey = remember(viewModel) { AssignPageKey(viewModel) }
    val setAutoAdvance = remember(viewModel) { SetAutoAdvance(viewModel) }
    val setAutoAdvanceSeconds = remember(viewModel) { SetAutoAdvanceSeconds(viewModel) }
    val userFonts by viewModel.userFonts.collectAsState()

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // The sheet is its own window: it gets the reader's bars and e-ink look too.
        ReaderDialogSystemBars(ReaderWindowState(settings.fullscreen, settings.theme == ReaderTheme.DARK, settings.einkMode))
        PrimaryScrollableTabRow(selectedTabIndex = category.ordinal, edgePadding = 0.dp) {
            ReaderSettingsCategory.entries.forEach { entry ->
                Tab(selected = entry == category, onClick = { onCategoryChange(entry) }, text = { Text(entry.title()) })
            }
        }
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            when (category) {
                ReaderSettingsCategory.FONT -> {
                    ReaderFont.entries.forEach { font ->
                        Option(font.displayName, settings.fontId == font.id, { viewModel.setFont(font.id) })
                    }
                    userFonts.forEach { font ->
                        Option(font.displayName, settings.fontId == font.readerId, { viewModel.setFont(font.readerId) })
                    }
                }
                ReaderSettingsCategory.TEXT -> {
                    Text(LibrumText.get(R.string.librum_text_295, "Тема"), style = MaterialTheme.typography.labelLarge)
                    ChipRow(ReaderTheme.entries, settings.theme, ::readerThemeLabel, setTheme)
                    SliderRow(LibrumText.get(R.string.librum_text_174, "Размер шрифта"), settings.fontSize, 12f..36f, 23,
                        { "${it.roundToInt()}" }) { viewModel.setFontSize(it) }
                    SliderRow(LibrumText.get(R.string.librum_text_175, "Межстрочный интервал"), settings.lineHeight, 1f..2.2f, 11,
                        { "%.1f".format(it) }) { viewModel.setLineHeight(it) }
                    SliderRow(LibrumText.get(R.string.librum_text_176, "Интервал между абзацами"), settings.paragraphSpacing, 0f..2f, 19,
                        { "%.1f".format(it) }) { viewModel.setParagraphSpacing(it) }
                    Text(LibrumText.get(R.string.librum_text_177, "Выравнивание"), style = MaterialTheme.typography.labelLarge)
                    ChipRow(ReaderTextAlign.entries, settings.textAlign, ::textAlignLabel, setTextAlign)
                    SwitchRow(LibrumText.get(R.string.librum_text_332, "Переносы"), settings.hyphenation, setHyphenation)
                }
                ReaderSettingsCategory.MARGINS -> {
                    SliderRow(LibrumText.get(R.string.librum_text_184, "Поля по бокам"), settings.horizontalMargin.toFloat(), 0f..48f, 47,
                        { "${it.roundToInt()}" }) { viewModel.setHorizontalMargin(it.roundToInt()) }
                    SliderRow(LibrumText.get(R.string.librum_text_185, "Поля сверху и снизу"), settings.verticalMargin.toFloat(), 0f..40f, 39,
                        { "${it.roundToInt()}" }) { viewModel.setVerticalMargin(it.roundToInt()) }
                }
                ReaderSettingsCategory.MODE -> {
                    Text(LibrumText.get(R.string.librum_text_335, "Листание"), style = MaterialTheme.typography.labelLarge)
                    ChipRow(
                        availableNavigationModes(tablet),
                        effectiveNavigationMode(settings.navigationMode, tablet),
                        { it.displayName },
                    ) { viewModel.setNavigationMode(it) }
                    SwitchRow(LibrumText.get(R.string.librum_text_336, "Во весь экран"), settings.fullscreen, setFullscreen)
                    SwitchRow(LibrumText.get(R.string.librum_text_157, "Не гасить экран"), settings.keepScreenOn, setKeepScreenOn)
                    SwitchRow(LibrumText.get(R.string.librum_text_338, "Режим E-Ink"), settings.einkMode, setEinkMode)
                    SwitchRow(LibrumText.get(R.string.librum_text_159, "Листать клавишами громкости"), settings.volumeNavigation, setVolumeNavigation)
                    SwitchRow(LibrumText.get(R.string.librum_text_168, "Показывать прогресс"), settings.showProgress, setShowProgress)
                    PageKeyRow(settings, assignPageKey)
                }
                ReaderSettingsCategory.AUTO -> {
                    SwitchRow(LibrumText.get(R.string.librum_text_341, "Автолистание"), settings.autoAdvance, setAutoAdvance)
                    SliderRow(LibrumText.get(R.string.librum_text_187, "Секунд на страницу"), settings.autoAdvanceSeconds.toFloat(), 5f..60f, 10,
                        { "${it.roundToInt()}" }) { setAutoAdvanceSeconds(it.roundToInt()) }
                }
            }
        }
    }
}

private fun ReaderSettingsCategory.title(): String = when (this) {
    ReaderSettingsCategory.FONT -> LibrumText.get(R.string.librum_text_107, "Шрифт")
    ReaderSettingsCategory.TEXT -> LibrumText.get(R.string.librum_text_108, "Текст")
    ReaderSettingsCategory.MARGINS -> LibrumText.get(R.string.librum_text_109, "Отступы")
    ReaderSettingsCategory.MODE -> LibrumText.get(R.string.librum_text_293, "Режим")
    ReaderSettingsCategory.AUTO -> LibrumText.get(R.string.librum_text_294, "Авто")
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> ChipRow(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(label(option)) })
        }
    }
}

/** Arms one direction; the next assignable key pressed while the panel has focus becomes its page key. */
@Composable
private fun PageKeyRow(settings: ReaderSettings, assignPageKey: (Boolean, Int) -> Unit) {
    var armed by remember { mutableStateOf<Boolean?>(null) }
    val focus = remember { FocusRequester() }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(
            selected = armed == true,
            onClick = { armed = if (armed == true) null else true },
            label = { Text(LibrumText.get(R.string.librum_text_347, "Вперёд: %1\$s", pageKeyName(settings.nextPageKey))) },
        )
        FilterChip(
            selected = armed == false,
            onClick = { armed = if (armed == false) null else false },
            label = { Text(LibrumText.get(R.string.librum_text_348, "Назад: %1\$s", pageKeyName(settings.previousPageKey))) },
        )
    }
    val forward = armed ?: return
    Text(LibrumText.get(R.string.librum_text_349, "Нажмите клавишу"), style = MaterialTheme.typography.bodySmall)
    Box(
        Modifier.size(1.dp).focusRequester(focus).onKeyEvent { event ->
            val code = event.nativeKeyEvent.keyCode
            if (event.type != KeyEventType.KeyDown || !isAssignablePageKey(code)) return@onKeyEvent false
            assignPageKey(forward, code)
            armed = null
            true
        }.focusable()
    )
    LaunchedEffect(forward) { focus.requestFocus() }
}
