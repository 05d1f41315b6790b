/*
 * Shows the reader's settings as a fully expanded modal bottom sheet: a scrollable tab row sits
 * above one scrolling column whose content depends on the current category. The caller owns the
 * category. A tab tap only reports the new value through onCategoryChange, and the sheet changes
 * page when the caller passes that value back. Each control reads its state from the
 * ReaderSettings it is given and writes through the view model, either directly or through wrapper
 * objects built once per view model. The rows and sliders are the shared ones from the settings
 * package, so this sheet and the settings screen show the same controls.
 */
package ru.selvelin.librum.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.selvelin.librum.R
import ru.selvelin.librum.data.model.ReaderFont
import ru.selvelin.librum.data.model.ReaderSettings
import ru.selvelin.librum.data.model.ReaderTextAlign
import ru.selvelin.librum.data.model.ReaderTheme
import ru.selvelin.librum.localization.LibrumText
import ru.selvelin.librum.settings.AutoAdvanceControls
import ru.selvelin.librum.settings.MarginSliders
import ru.selvelin.librum.settings.Option
import ru.selvelin.librum.settings.PageKeyRows
import ru.selvelin.librum.settings.SwitchRow
import ru.selvelin.librum.settings.TextSliders
import ru.selvelin.librum.settings.UserFontFamilyOptions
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
    // Each wrapper is remembered with the view model as its key. A new one is built only when a
    // different view model is passed, so the children receive the same callback object on every
    // recomposition.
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
    // Collected as state so the user font list below recomposes when the view model's list
    // changes; every other value arrives through the settings parameter.
    val userFonts by viewModel.userFonts.collectAsState()

    // skipPartiallyExpanded opens the sheet at full height with no half-height stop. Dismissing it
    // only calls onDismiss, and the caller decides whether to stop showing it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // The sheet is its own window: it gets the reader's bars and e-ink look too.
        ReaderDialogSystemBars(ReaderWindowState(settings.fullscreen, settings.theme == ReaderTheme.DARK, settings.einkMode))
        // The selected index is the category's ordinal, and the tabs are built from entries in the
        // same order. Reordering the enum therefore moves tabs and selection together.
        PrimaryScrollableTabRow(selectedTabIndex = category.ordinal, edgePadding = 0.dp) {
            ReaderSettingsCategory.entries.forEach { entry ->
                Tab(selected = entry == category, onClick = { onCategoryChange(entry) }, text = { Text(entry.title()) })
            }
        }
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only the active category's controls are composed. Switching tabs drops the others
            // together with any local state they held, such as a pending key capture in
            // PageKeyRows.
            when (category) {
                ReaderSettingsCategory.FONT -> {
                    // Built-in fonts come first, then the user's families. Both select through
                    // setFont, and an entry is marked when its id equals settings.fontId.
                    ReaderFont.entries.forEach { font ->
                        Option(font.displayName, settings.fontId == font.id, { viewModel.setFont(font.id) })
                    }
                    UserFontFamilyOptions(userFonts, settings.fontId, { viewModel.setFont(it) })
                }
                ReaderSettingsCategory.TEXT -> {
                    Text(LibrumText.get(R.string.librum_text_295, "Тема"), style = MaterialTheme.typography.labelLarge)
                    ChipRow(ReaderTheme.entries, settings.theme, ::readerThemeLabel, setTheme)
                    TextSliders(settings, { viewModel.setFontSize(it) }, { viewModel.setLineHeight(it) }, { viewModel.setParagraphSpacing(it) })
                    Text(LibrumText.get(R.string.librum_text_177, "Выравнивание"), style = MaterialTheme.typography.labelLarge)
                    ChipRow(ReaderTextAlign.entries, settings.textAlign, ::textAlignLabel, setTextAlign)
                    SwitchRow(LibrumText.get(R.string.librum_text_183, "Переносы слов"), settings.hyphenation, setHyphenation)
                }
                ReaderSettingsCategory.MARGINS ->
                    MarginSliders(settings, { viewModel.setHorizontalMargin(it) }, { viewModel.setVerticalMargin(it) })
                ReaderSettingsCategory.MODE -> {
                    Text(LibrumText.get(R.string.librum_text_155, "Листание"), style = MaterialTheme.typography.labelLarge)
                    // The chip list is limited by availableNavigationModes for this device class.
                    // The highlighted chip is whatever effectiveNavigationMode returns for the
                    // stored mode, so the mark follows that function's answer rather than the raw
                    // setting.
                    ChipRow(
                        availableNavigationModes(tablet),
                        effectiveNavigationMode(settings.navigationMode, tablet),
                        { it.displayName },
                    ) { viewModel.setNavigationMode(it) }
                    SwitchRow(LibrumText.get(R.string.librum_text_156, "Полный экран"), settings.fullscreen, setFullscreen)
                    SwitchRow(LibrumText.get(R.string.librum_text_157, "Не гасить экран"), settings.keepScreenOn, setKeepScreenOn)
                    SwitchRow(LibrumText.get(R.string.librum_text_158, "Режим E-ink"), settings.einkMode, setEinkMode)
                    SwitchRow(LibrumText.get(R.string.librum_text_159, "Листать клавишами громкости"), settings.volumeNavigation, setVolumeNavigation)
                    SwitchRow(LibrumText.get(R.string.librum_text_168, "Показывать прогресс"), settings.showProgress, setShowProgress)
                    // Key assignment goes through the remembered assignPageKey, which PageKeyRows
                    // calls with the direction flag and the key code.
                    PageKeyRows(settings, assignPageKey)
                }
                ReaderSettingsCategory.AUTO -> AutoAdvanceControls(settings, setAutoAdvance, setAutoAdvanceSeconds)
            }
        }
    }
}

/**
 * Tab captions. The when is exhaustive over the categories, so a new category will not compile
 * until it gets a caption here.
 */
private fun ReaderSettingsCategory.title(): String = when (this) {
    ReaderSettingsCategory.FONT -> LibrumText.get(R.string.librum_text_107, "Шрифт")
    ReaderSettingsCategory.TEXT -> LibrumText.get(R.string.librum_text_108, "Текст")
    ReaderSettingsCategory.MARGINS -> LibrumText.get(R.string.librum_text_109, "Отступы")
    ReaderSettingsCategory.MODE -> LibrumText.get(R.string.librum_text_293, "Режим")
    ReaderSettingsCategory.AUTO -> LibrumText.get(R.string.librum_text_294, "Авто")
}

/**
 * Single-choice chip row: a chip is selected when its option equals selected by ==, so a value
 * missing from options leaves no chip selected. FlowRow wraps the chips onto further lines when
 * one line is too narrow.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> ChipRow(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(label(option)) })
        }
    }
}
