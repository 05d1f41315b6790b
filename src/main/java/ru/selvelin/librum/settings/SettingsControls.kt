/*
 * Provides the building blocks of the settings UI: radio rows, switch rows and sliders, plus
 * composite groups for text, margins, auto page turning, user font families and page key capture,
 * and the label lookups for themes, alignment and launcher icons. The composite groups read
 * current values from a ReaderSettings and report changes only through the callbacks they receive,
 * so they hold no settings state of their own. Sliders keep a local value while dragging and call
 * back once at the end. The key rows keep a local capture mode until an assignable key is pressed.
 * Both the settings screen and the reader's settings sheet feed these controls.
 */
package ru.selvelin.librum.settings

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ru.selvelin.librum.R
import ru.selvelin.librum.data.model.AppTheme
import ru.selvelin.librum.data.model.LauncherIcon
import ru.selvelin.librum.data.model.ReaderSettings
import ru.selvelin.librum.data.model.ReaderTextAlign
import ru.selvelin.librum.data.model.ReaderTheme
import ru.selvelin.librum.data.model.UserFont
import ru.selvelin.librum.data.model.groupedFamilies
import ru.selvelin.librum.localization.LibrumText
import ru.selvelin.librum.reader.isAssignablePageKey

/**
 * Section heading in the primary color; the top padding separates it from the previous group.
 */
@Composable
internal fun Heading(text: String) = Text(
    text,
    style = MaterialTheme.typography.titleSmall,
    color = MaterialTheme.colorScheme.primary,
    modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
)

// One radio choice; extra content (a swatch, an image, a delete button) goes at the end of the row.
@Composable
internal fun Option(text: String, selected: Boolean, onClick: () -> Unit, extra: @Composable RowScope.() -> Unit = {}) {
    // The whole row is the selectable element, so a tap anywhere on it, except on clickable extras
    // that handle their own clicks, calls onClick.
    Row(
        Modifier.fillMaxWidth().selectable(selected, onClick = onClick, role = Role.RadioButton).padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick = null makes the radio button display-only; the row's selectable modifier
        // handles input and announces the radio role.
        RadioButton(selected = selected, onClick = null)
        Text(text, Modifier.weight(1f))
        extra()
    }
}

@Composable
internal fun SwitchRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * The value is kept locally while dragging and written once the drag ends. The slider is labelled
 * with its title for accessibility.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SliderRow(
    text: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    format: (Float) -> String,
    onChange: (Float) -> Unit,
) {
    // Keyed on value: when the stored setting changes from outside, the local copy restarts from
    // it. During a drag only this local copy moves.
    var current by remember(value) { mutableFloatStateOf(value) }
    Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(text, Modifier.weight(1f))
        // The readout shows the dragged value, so it updates live even though nothing has been
        // written yet.
        Text(format(current), color = MaterialTheme.colorScheme.primary)
    }
    // onValueChangeFinished passes the last local value, so one drag produces one write. steps
    // counts the stops between the two ends, so a range is split into steps + 1 equal intervals.
    Slider(
        value = current,
        onValueChange = { current = it },
        onValueChangeFinished = { onChange(current) },
        valueRange = range,
        steps = steps,
        modifier = Modifier.semantics { contentDescription = text },
        track = { SliderDefaults.Track(sliderState = it, drawStopIndicator = null, drawTick = LibrumSliderTrackDraw) },
    )
}

// The controls below are shared by the settings screen and the reader's settings panel.

@Composable
internal fun TextSliders(
    settings: ReaderSettings,
    setFontSize: (Float) -> Unit,
    setLineHeight: (Float) -> Unit,
    setParagraphSpacing: (Float) -> Unit,
) {
    // 12..36 with 23 steps gives 24 intervals of 1, so every whole size from 12 to 36 is a stop.
    SliderRow(LibrumText.get(R.string.librum_text_174, "Размер шрифта"), settings.fontSize, 12f..36f, 23,
        { "${it.roundToInt()}" }, setFontSize)
    // 1..2.2 with 11 steps gives 12 intervals of 0.1, which matches the one-decimal readout.
    SliderRow(LibrumText.get(R.string.librum_text_175, "Межстрочный интервал"), settings.lineHeight, 1f..2.2f, 11,
        { "%.1f".format(it) }, setLineHeight)
    // 0..2 with 19 steps gives 20 intervals of 0.1.
    SliderRow(LibrumText.get(R.string.librum_text_176, "Интервал между абзацами"), settings.paragraphSpacing, 0f..2f, 19,
        { "%.1f".format(it) }, setParagraphSpacing)
}

@Composable
internal fun MarginSliders(settings: ReaderSettings, setHorizontalMargin: (Int) -> Unit, setVerticalMargin: (Int) -> Unit) {
    // Margins are stored as Int, and the slider's Float is rounded on the way back. 0..48 with 11
    // steps gives stops every 4 (0, 4, … 48), and 0..40 with 9 steps also moves in 4s.
    SliderRow(LibrumText.get(R.string.librum_text_184, "Поля по бокам"), settings.horizontalMargin.toFloat(), 0f..48f, 11,
        { "${it.roundToInt()}" }) { setHorizontalMargin(it.roundToInt()) }
    SliderRow(LibrumText.get(R.string.librum_text_185, "Поля сверху и снизу"), settings.verticalMargin.toFloat(), 0f..40f, 9,
        { "${it.roundToInt()}" }) { setVerticalMargin(it.roundToInt()) }
}

@Composable
internal fun AutoAdvanceControls(settings: ReaderSettings, setAutoAdvance: (Boolean) -> Unit, setSeconds: (Int) -> Unit) {
    SwitchRow(LibrumText.get(R.string.librum_text_186, "Листать автоматически"), settings.autoAdvance, setAutoAdvance)
    // 5..60 with 10 steps gives 11 intervals of 5, so the stops are 5, 10, … 60 seconds. The
    // slider has no enabled flag and stays usable while the switch is off.
    SliderRow(LibrumText.get(R.string.librum_text_187, "Секунд на страницу"), settings.autoAdvanceSeconds.toFloat(), 5f..60f, 10,
        { "${it.roundToInt()}" }) { setSeconds(it.roundToInt()) }
}

/** One option per user font family; choosing a family selects its regular face. */
@Composable
internal fun UserFontFamilyOptions(
    fonts: List<UserFont>,
    fontId: String,
    setFont: (String) -> Unit,
    extra: @Composable RowScope.(family: List<UserFont>, name: String) -> Unit = { _, _ -> },
) {
    // A family shows as selected when any of its faces has readerId equal to fontId. For example,
    // if a family has faces of weight 400 and 700 and the 700 face is current, the family is
    // marked, and tapping it switches to the upright 400 face.
    fonts.groupedFamilies().forEach { family ->
        val name = family.first().familyName.trim()
        // Falls back to the family's first face when it has no upright weight-400 face.
        val regular = family.firstOrNull { it.weight == 400 && !it.italic } ?: family.first()
        Option(name, family.any { it.readerId == fontId }, { setFont(regular.readerId) }) { extra(family, name) }
    }
}

/** The next- and previous-page keys; "Назначить" waits for the next assignable key press. */
@Composable
internal fun PageKeyRows(settings: ReaderSettings, assign: (Boolean, Int) -> Unit) {
    // true while the next-page key waits for a press, false for the previous-page key.
    var armed by remember { mutableStateOf<Boolean?>(null) }
    // Both rows run through the same code. Each is a pair of direction flag and stored key code,
    // where true is the next-page key.
    listOf(true to settings.nextPageKey, false to settings.previousPageKey).forEach { (forward, code) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(if (forward) LibrumText.get(R.string.librum_text_161, "Клавиша «вперёд»")
                else LibrumText.get(R.string.librum_text_162, "Клавиша «назад»"))
                Text(pageKeyName(code), style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Reset appears only when a key is set. It writes KEYCODE_UNKNOWN, which pageKeyName
            // shows as unassigned.
            if (code != KeyEvent.KEYCODE_UNKNOWN) TextButton(onClick = { assign(forward, KeyEvent.KEYCODE_UNKNOWN) }) {
                Text(LibrumText.get(R.string.librum_text_166, "Сбросить"))
            }
            // Arming only records the direction. Pressing Assign on the other row while armed
            // moves the capture to that row.
            TextButton(onClick = { armed = forward }) { Text(LibrumText.get(R.string.librum_text_164, "Назначить")) }
        }
    }
    // The capture surface exists only while armed, and its FocusRequester is created and dropped
    // along with it.
    armed?.let { forward ->
        val focus = remember { FocusRequester() }
        Surface(
            color = MaterialTheme.colorScheme.secondaryContainer,
            shape = MaterialTheme.shapes.medium,
            modifier = Modifier.fillMaxWidth()
                .onPreviewKeyEvent { event ->
                    val code = event.nativeKeyEvent.keyCode
                    // Keys that cannot turn pages (Back among them) pass through.
                    if (event.type != KeyEventType.KeyDown || !isAssignablePageKey(code)) return@onPreviewKeyEvent false
                    // Only a key-down of an assignable code is consumed: it is stored for the
                    // armed direction and ends the capture. The matching key-up and all other
                    // events return false and reach the rest of the UI.
                    assign(forward, code)
                    armed = null
                    true
                }
                .focusRequester(focus)
                .focusable(),
        ) { Text(LibrumText.get(R.string.librum_text_165, "Нажмите клавишу…"), Modifier.padding(16.dp)) }
        // Focus is requested whenever the armed direction changes, so the surface receives the
        // next key press; without focus the preview handler would see no keys.
        LaunchedEffect(forward) { focus.requestFocus() }
    }
}

/**
 * 24 dp circle with an outline, so a color close to the background still shows an edge.
 */
@Composable
internal fun Swatch(color: Color) = Box(
    Modifier.size(24.dp)
        .background(color, CircleShape)
        .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape),
)

/**
 * Labels are fetched through LibrumText with the given fallback on every call. Each when is
 * exhaustive, so a new enum value needs a label before it compiles.
 */
internal fun appThemeLabel(theme: AppTheme) = when (theme) {
    AppTheme.SYSTEM -> LibrumText.get(R.string.librum_text_148, "Системная")
    AppTheme.LIGHT -> LibrumText.get(R.string.librum_text_149, "Светлая")
    AppTheme.DARK -> LibrumText.get(R.string.librum_text_150, "Тёмная")
}

/**
 * LIGHT and DARK reuse the same string ids as the app theme labels above.
 */
internal fun readerThemeLabel(theme: ReaderTheme) = when (theme) {
    ReaderTheme.LIGHT -> LibrumText.get(R.string.librum_text_149, "Светлая")
    ReaderTheme.PAPER -> LibrumText.get(R.string.librum_text_153, "Бумага")
    ReaderTheme.SEPIA -> LibrumText.get(R.string.librum_text_154, "Сепия")
    ReaderTheme.DARK -> LibrumText.get(R.string.librum_text_150, "Тёмная")
}

internal fun textAlignLabel(align: ReaderTextAlign) = when (align) {
    ReaderTextAlign.LEFT -> LibrumText.get(R.string.librum_text_178, "По левому краю")
    ReaderTextAlign.JUSTIFY -> LibrumText.get(R.string.librum_text_179, "По ширине")
}

// The drawable and the label of each launcher icon.
internal fun launcherIconInfo(icon: LauncherIcon): Pair<Int, String> = when (icon) {
    LauncherIcon.DARK -> R.drawable.ic_launcher_dark to LibrumText.get(R.string.librum_text_150, "Тёмная")
    LauncherIcon.LIGHT -> R.drawable.ic_launcher_light to LibrumText.get(R.string.librum_text_149, "Светлая")
    LauncherIcon.DARK_RED -> R.drawable.ic_launcher_dark_red to LibrumText.get(R.string.librum_text_191, "Тёмная красная")
    LauncherIcon.LIGHT_RED -> R.drawable.ic_launcher_light_red to LibrumText.get(R.string.librum_text_192, "Светлая красная")
    LauncherIcon.MONO -> R.drawable.ic_launcher_mono to LibrumText.get(R.string.librum_text_193, "Монохромная")
    LauncherIcon.MONO_RED -> R.drawable.ic_launcher_mono_red to LibrumText.get(R.string.librum_text_194, "Монохромная красная")
}

// keyCodeToString is native in the framework; the number stands in where it gives nothing.
internal fun pageKeyName(code: Int): String =
    if (code == KeyEvent.KEYCODE_UNKNOWN) LibrumText.get(R.string.librum_text_167, "Не назначена")
    else runCatching { KeyEvent.keyCodeToString(code).removePrefix("KEYCODE_") }.getOrNull() ?: code.toString()
