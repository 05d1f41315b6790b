package ru.selvelin.librum.reader

import android.view.KeyEvent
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
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ru.selvelin.librum.R
import ru.selvelin.librum.data.model.ReaderFont
import ru.selvelin.librum.data.model.ReaderSettings
import ru.selvelin.librum.data.model.ReaderTextAlign
import ru.selvelin.librum.data.model.ReaderTheme
import ru.selvelin.librum.localization.LibrumText
import ru.selvelin.librum.settings.LibrumSliderTrackDraw
import ru.selvelin.librum.settings.SwitchRow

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
                        ChoiceRow(font.displayName, settings.fontId == font.id) { viewModel.setFont(font.id) }
                    }
                    userFonts.forEach { font ->
                        ChoiceRow(font.displayName, settings.fontId == font.readerId) { viewModel.setFont(font.readerId) }
                    }
                }
                ReaderSettingsCategory.TEXT -> {
                    Text(LibrumText.get(R.string.librum_text_295, "Тема"), style = MaterialTheme.typography.labelLarge)
                    ChipRow(ReaderTheme.entries, settings.theme, { it.label() }, setTheme)
                    PanelSlider(settings.fontSize, 12f..36f, 23, { viewModel.setFontSize(it) }) {
                        LibrumText.get(R.string.librum_text_296, "Размер шрифта: %1\$s", it.roundToInt())
                    }
                    PanelSlider(settings.lineHeight, 1f..2.2f, 11, { viewModel.setLineHeight(it) }) {
                        LibrumText.get(R.string.librum_text_297, "Межстрочный интервал: %1\$s", "%.1f".format(it))
                    }
                    PanelSlider(settings.paragraphSpacing, 0f..2f, 19, { viewModel.setParagraphSpacing(it) }) {
                        LibrumText.get(R.string.librum_text_298, "Интервал между абзацами: %1\$s", "%.1f".format(it))
                    }
                    Text(LibrumText.get(R.string.librum_text_177, "Выравнивание"), style = MaterialTheme.typography.labelLarge)
                    ChipRow(ReaderTextAlign.entries, settings.textAlign, { it.label() }, setTextAlign)
                    SwitchRow(LibrumText.get(R.string.librum_text_332, "Переносы"), settings.hyphenation, setHyphenation)
                }
                ReaderSettingsCategory.MARGINS -> {
                    PanelSlider(settings.horizontalMargin.toFloat(), 0f..48f, 47, { viewModel.setHorizontalMargin(it.roundToInt()) }) {
                        LibrumText.get(R.string.librum_text_333, "По бокам: %1\$s dp", it.roundToInt())
                    }
                    PanelSlider(settings.verticalMargin.toFloat(), 0f..40f, 39, { viewModel.setVerticalMargin(it.roundToInt()) }) {
                        LibrumText.get(R.string.librum_text_334, "Сверху и снизу: %1\$s dp", it.roundToInt())
                    }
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
                    PanelSlider(settings.autoAdvanceSeconds.toFloat(), 5f..60f, 10, { setAutoAdvanceSeconds(it.roundToInt()) }) {
                        LibrumText.get(R.string.librum_text_342, "Интервал: %1\$s с", it.roundToInt())
                    }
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

private fun ReaderTheme.label(): String = when (this) {
    ReaderTheme.LIGHT -> LibrumText.get(R.string.librum_text_149, "Светлая")
    ReaderTheme.PAPER -> LibrumText.get(R.string.librum_text_153, "Бумага")
    ReaderTheme.SEPIA -> LibrumText.get(R.string.librum_text_154, "Сепия")
    ReaderTheme.DARK -> LibrumText.get(R.string.librum_text_150, "Тёмная")
}

private fun ReaderTextAlign.label(): String = when (this) {
    ReaderTextAlign.LEFT -> LibrumText.get(R.string.librum_text_178, "По левому краю")
    ReaderTextAlign.JUSTIFY -> LibrumText.get(R.string.librum_text_179, "По ширине")
}

@Composable
private fun ChoiceRow(text: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton, onClick = onSelect).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(text, Modifier.padding(start = 12.dp))
    }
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

/** Shows the dragged value at once and stores it when the drag ends. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PanelSlider(
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    onCommit: (Float) -> Unit,
    label: (Float) -> String,
) {
    var current by remember(value) { mutableFloatStateOf(value.coerceIn(range)) }
    Text(label(current), style = MaterialTheme.typography.labelLarge)
    Slider(
        value = current,
        onValueChange = { current = it },
        onValueChangeFinished = { onCommit(current) },
        valueRange = range,
        steps = steps,
        track = { SliderDefaults.Track(sliderState = it, drawTick = LibrumSliderTrackDraw) },
    )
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
            label = { Text(LibrumText.get(R.string.librum_text_347, "Вперёд: %1\$s", keyName(settings.nextPageKey))) },
        )
        FilterChip(
            selected = armed == false,
            onClick = { armed = if (armed == false) null else false },
            label = { Text(LibrumText.get(R.string.librum_text_348, "Назад: %1\$s", keyName(settings.previousPageKey))) },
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

private fun keyName(code: Int): String =
    if (code == KeyEvent.KEYCODE_UNKNOWN) "—" else KeyEvent.keyCodeToString(code).removePrefix("KEYCODE_")
