/*
 * Builds the app settings screen from a fixed list of sections. On phones it shows a list that
 * opens one section at a time; on tablets it shows a sidebar beside the selected section's page.
 * The selected section survives recreation through rememberSaveable. Each page reads reader
 * settings, app settings and font import state from the shared SettingsViewModel and writes
 * changes back through small wrapper objects or direct view model calls. The updates page is the
 * exception: it uses its own UpdateViewModel and lays out its own content.
 */
package ru.selvelin.librum.settings

import android.graphics.Color.parseColor
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.selvelin.librum.R
import ru.selvelin.librum.data.model.AppAccent
import ru.selvelin.librum.data.model.AppTheme
import ru.selvelin.librum.data.model.LauncherIcon
import ru.selvelin.librum.data.model.ReaderFont
import ru.selvelin.librum.data.model.ReaderSettings
import ru.selvelin.librum.data.model.ReaderTextAlign
import ru.selvelin.librum.data.model.ReaderTheme
import ru.selvelin.librum.localization.LanguageManager
import ru.selvelin.librum.localization.LibrumText
import ru.selvelin.librum.reader.availableNavigationModes
import ru.selvelin.librum.reader.effectiveNavigationMode
import ru.selvelin.librum.reader.isTablet
import ru.selvelin.librum.ui.theme.color
import ru.selvelin.librum.updates.UpdateViewModel

/**
 * Passed to the document picker as its type filter, so only documents reported with one of these
 * font types can be chosen.
 */
private val FONT_MIME_TYPES = arrayOf(
    "font/ttf", "font/otf", "font/sfnt", "application/x-font-ttf", "application/x-font-otf",
    "application/font-sfnt", "application/vnd.ms-opentype",
)

/**
 * A phone (smallest width below 600 dp) lists the sections and opens one as a page; a tablet shows
 * the sidebar beside the selected section.
 */
@Composable
fun SettingsScreen() {
    val viewModel: SettingsViewModel = viewModel()
    // Worked out again on every configuration change, so a resize or rotation can switch between
    // the two layouts while keeping the saved selection.
    val tablet = isTablet(LocalConfiguration.current.smallestScreenWidthDp)
    // null means the phone's section list. The value is saved, so a recreation returns to the same
    // page.
    var selected by rememberSaveable { mutableStateOf<SettingsSection?>(null) }
    if (tablet) {
        // The tablet always shows a page, Appearance until the user picks another. The saved value
        // stays null until then, so switching to the phone layout still shows the list.
        val section = selected ?: SettingsSection.APPEARANCE
        Row(Modifier.fillMaxSize()) {
            SettingsSidebar(section) { selected = it }
            // SettingsPresentation is provided only in this layout. ModeSection reads its tablet
            // flag to decide which page-turn modes to offer; on phones it gets the local's
            // default.
            CompositionLocalProvider(LocalSettingsPresentation provides SettingsPresentation(true, section)) {
                SettingsPage(section, viewModel, Modifier.weight(1f))
            }
        }
        // Returns early so the phone branches below run only on phones.
        return
    }
    val section = selected
    if (section == null) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Text(
                LibrumText.get(R.string.librum_text_144, "Настройки"),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(16.dp),
            )
            SettingsSection.entries.forEach { entry ->
                ListItem(
                    headlineContent = { Text(LibrumText.get(entry.titleId, entry.fallback)) },
                    leadingContent = { Icon(entry.icon, null, tint = MaterialTheme.colorScheme.primary) },
                    modifier = Modifier.clickable { selected = entry },
                )
            }
        }
        return
    }
    // Composed only while a section is open, so Back returns to the list. On the list itself Back
    // is not handled here.
    BackHandler { selected = null }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { selected = null }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, LibrumText.get(R.string.librum_text_110, "Назад"))
            }
            Text(LibrumText.get(section.titleId, section.fallback), style = MaterialTheme.typography.titleLarge)
        }
        // The page takes the remaining height under the title row.
        SettingsPage(section, viewModel, Modifier.weight(1f))
    }
}

@Composable
private fun SettingsPage(section: SettingsSection, vm: SettingsViewModel, modifier: Modifier) {
    // UpdatesSection lays itself out, so it stays outside the scrolling column.
    if (section == SettingsSection.UPDATES) {
        // Fixed padding and no scroll state here, and readerSettings is not collected for this
        // page.
        Box(modifier.fillMaxSize().padding(16.dp)) { UpdatesPage() }
        return
    }
    // Collected once for every section, so any change in reader settings recomposes the open page.
    val settings by vm.readerSettings.collectAsState()
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        when (section) {
            SettingsSection.APPEARANCE -> AppearanceSection(vm, settings)
            SettingsSection.MODE -> ModeSection(vm, settings)
            SettingsSection.FONT -> FontSection(vm, settings)
            SettingsSection.TEXT -> {
                // The reference wrappers are built from vm on each composition and handed straight
                // to the shared sliders.
                TextSliders(settings, SetFontSizeRef(vm), SetLineHeightRef(vm), SetParagraphSpacingRef(vm))
                Heading(LibrumText.get(R.string.librum_text_177, "Выравнивание"))
                ReaderTextAlign.entries.forEach {
                    // Alignment is a radio list here and a chip row in the reader sheet; both mark
                    // the entry equal to settings.textAlign.
                    Option(textAlignLabel(it), settings.textAlign == it, { SetTextAlignRef(vm)(it) })
                }
                SwitchRow(LibrumText.get(R.string.librum_text_183, "Переносы слов"), settings.hyphenation, SetHyphenationRef(vm))
            }
            SettingsSection.MARGINS -> MarginSliders(settings, { vm.setHorizontalMargin(it) }, { vm.setVerticalMargin(it) })
            SettingsSection.AUTO -> AutoAdvanceControls(settings, SetAutoAdvanceRef(vm)) { vm.setAutoAdvanceSeconds(it) }
            SettingsSection.LANGUAGE -> {
                val activity = LocalActivity.current
                // The current tag is null for the system language, which matches the first option.
                // A stored tag other than null, ru or en marks no row.
                val current = LanguageManager.language(LocalContext.current)
                listOf(
                    null to LibrumText.get(R.string.librum_text_188, "Системный"),
                    "ru" to LibrumText.get(R.string.librum_text_189, "Русский"),
                    "en" to LibrumText.get(R.string.librum_text_190, "English"),
                ).forEach { (tag, label) ->
                    Option(label, current == tag, { if (tag != current && activity != null) LanguageManager.setLanguage(activity, tag) })
                }
            }
            SettingsSection.ICON -> {
                val app by vm.appSettings.collectAsState()
                LauncherIcon.entries.forEach { icon ->
                    val (image, label) = launcherIconInfo(icon)
                    // Each option shows the icon's drawable at 40 dp next to its label.
                    Option(label, app.launcherIcon == icon, { SetLauncherIconRef(vm)(icon) }) {
                        Image(painterResource(image), null, Modifier.size(40.dp))
                    }
                }
            }
            // Unreachable after the early return for UPDATES; it exists only so the when stays
            // exhaustive.
            SettingsSection.UPDATES -> Unit
        }
    }
}

@Composable
private fun AppearanceSection(vm: SettingsViewModel, settings: ReaderSettings) {
    val app by vm.appSettings.collectAsState()
    // Dark is inferred from the current background rather than from app.theme. Luminance under 0.5
    // picks the accent's dark variant, so black (0) gives true and white (1) gives false.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    Heading(LibrumText.get(R.string.librum_text_147, "Тема приложения"))
    AppTheme.entries.forEach { Option(appThemeLabel(it), app.theme == it, { SetAppThemeRef(vm)(it) }) }
    Heading(LibrumText.get(R.string.librum_text_151, "Акцент"))
    AppAccent.entries.forEach { accent ->
        Option(accent.displayName, app.accent == accent, { SetAppAccentRef(vm)(accent) }) { Swatch(accent.color(dark)) }
    }
    Heading(LibrumText.get(R.string.librum_text_152, "Тема читалки"))
    ReaderTheme.entries.forEach { theme ->
        Option(readerThemeLabel(theme), settings.theme == theme, { SetReaderThemeRef(vm)(theme) }) {
            // parseColor turns the theme's pageBackground string into an ARGB int and throws
            // IllegalArgumentException if it cannot parse it.
            Swatch(Color(parseColor(theme.pageBackground)))
        }
    }
}

@Composable
private fun ModeSection(vm: SettingsViewModel, settings: ReaderSettings) {
    val tablet = LocalSettingsPresentation.current.tablet
    Heading(LibrumText.get(R.string.librum_text_155, "Листание"))
    // Both the offered modes and the marked one depend on the tablet flag. The mark follows
    // effectiveNavigationMode rather than the stored value.
    availableNavigationModes(tablet).forEach { mode ->
        Option(mode.displayName, effectiveNavigationMode(settings.navigationMode, tablet) == mode, {
            SetReaderNavigationModeRef(vm)(mode)
        })
    }
    SwitchRow(LibrumText.get(R.string.librum_text_156, "Полный экран"), settings.fullscreen, SetFullscreenRef(vm))
    SwitchRow(LibrumText.get(R.string.librum_text_157, "Не гасить экран"), settings.keepScreenOn, SetKeepScreenOnRef(vm))
    SwitchRow(LibrumText.get(R.string.librum_text_158, "Режим E-ink"), settings.einkMode, SetEinkModeRef(vm))
    SwitchRow(LibrumText.get(R.string.librum_text_168, "Показывать прогресс"), settings.showProgress, SetShowProgressRef(vm))
    // This switch and the next three call the view model directly, and they have no counterpart in
    // the reader's settings sheet.
    SwitchRow(LibrumText.get(R.string.librum_text_350, "Показывать часы"), settings.showClock) { vm.setShowClock(it) }
    SwitchRow(LibrumText.get(R.string.librum_text_351, "Показывать заряд"), settings.showBattery) { vm.setShowBattery(it) }
    SwitchRow(LibrumText.get(R.string.librum_text_352, "Листать касанием"), settings.tapNavigation) { vm.setTapNavigation(it) }
    SwitchRow(LibrumText.get(R.string.librum_text_353, "Листать свайпом"), settings.swipeNavigation) { vm.setSwipeNavigation(it) }
    SwitchRow(LibrumText.get(R.string.librum_text_159, "Листать клавишами громкости"), settings.volumeNavigation,
        SetVolumeNavigationRef(vm))
    PageKeyRows(settings, AssignPageKeyRef(vm))
}

@Composable
private fun FontSection(vm: SettingsViewModel, settings: ReaderSettings) {
    val fonts by vm.userFonts.collectAsState()
    val operation by vm.fontOperation.collectAsState()
    // A cancelled picker returns null, and nothing is imported. A chosen document's URI goes to
    // importFont.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(vm::importFont) }
    val setFont = SetReaderFontRef(vm)
    Heading(LibrumText.get(R.string.librum_text_169, "Встроенные шрифты"))
    ReaderFont.entries.forEach { font -> Option(font.displayName, settings.fontId == font.id, { setFont(font.id) }) }
    Heading(LibrumText.get(R.string.librum_text_170, "Мои шрифты"))
    // Each family row gets a delete button that passes the whole family to DeleteFontRef, with the
    // family name in its content description.
    UserFontFamilyOptions(fonts, settings.fontId, setFont) { family, name ->
        IconButton(onClick = { DeleteFontRef(vm)(family) }) {
            Icon(Icons.Outlined.Delete, LibrumText.get(R.string.librum_text_172, "Удалить семейство %1\$s", name))
        }
    }
    // Disabled while an operation is busy, so a second import cannot start until the first one
    // finishes.
    OutlinedButton(onClick = { picker.launch(FONT_MIME_TYPES) }, enabled = !operation.busy) {
        Text(LibrumText.get(R.string.librum_text_171, "Добавить шрифт (TTF/OTF)"))
    }
    if (operation.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    (operation.error ?: operation.message)?.let { text ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When both are set, the error is shown instead of the message and in the error color;
            // Close clears it through clearFontMessage.
            Text(
                text,
                Modifier.weight(1f),
                color = if (operation.error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            )
            TextButton(onClick = vm::clearFontMessage) { Text(LibrumText.get(R.string.librum_text_102, "Закрыть")) }
        }
    }
}

@Composable
private fun UpdatesPage() {
    // Obtained from the nearest ViewModelStoreOwner, so it outlives this page's composition.
    val updates: UpdateViewModel = viewModel()
    val state by updates.state.collectAsState()
    val context = LocalContext.current
    // Read once each time this page enters composition; a null versionName becomes an empty
    // string.
    val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }
    // The state and the check, download and install wrappers go to UpdatesSection, which draws the
    // whole page.
    UpdatesSection(state, version, CheckUpdateRef(updates), DownloadUpdateRef(updates), InstallUpdateRef(updates))
}
