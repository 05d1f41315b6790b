/*
 * Lists the reader's settings sections. Each constant pairs a string resource ID for its title
 * with a literal Russian fallback label and a Material outlined icon, so each section's data comes
 * from one place.
 */
package ru.selvelin.librum.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.FormatAlignLeft
import androidx.compose.material.icons.automirrored.outlined.FormatIndentIncrease
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.ColorLens
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.ui.graphics.vector.ImageVector
import ru.selvelin.librum.R

/**
 * titleId holds a generated R.string ID and fallback holds a fixed literal; nothing here checks
 * one against the other. Declaration order sets each constant's ordinal, so inserting a constant
 * shifts the ordinals of all constants after it.
 */
enum class SettingsSection(
    val titleId: Int,
    val fallback: String,
    val icon: ImageVector,
) {
    APPEARANCE(R.string.librum_text_145, "Оформление", Icons.Outlined.ColorLens),
    MODE(R.string.librum_text_122, "Режим чтения", Icons.Outlined.DarkMode),
    FONT(R.string.librum_text_107, "Шрифт", Icons.Outlined.TextFields),
    /**
     * FormatAlignLeft and FormatIndentIncrease come from the AutoMirrored icon set, so these two
     * icons flip in right-to-left layouts while the rest stay fixed.
     */
    TEXT(R.string.librum_text_108, "Текст", Icons.AutoMirrored.Outlined.FormatAlignLeft),
    MARGINS(R.string.librum_text_109, "Отступы", Icons.AutoMirrored.Outlined.FormatIndentIncrease),
    AUTO(R.string.reader_auto_title, "Автолистание", Icons.Outlined.AutoStories),
    LANGUAGE(R.string.language_title, "Язык", Icons.Outlined.Translate),
    ICON(R.string.librum_text_160, "Иконка приложения", Icons.Outlined.GridView),
    UPDATES(R.string.librum_text_163, "Обновления", Icons.Outlined.Refresh),
}
