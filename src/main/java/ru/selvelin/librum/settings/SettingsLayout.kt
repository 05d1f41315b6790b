/*
 * Shares a settings presentation value with the composable tree and draws the settings sidebar.
 * The sidebar is a fixed 200dp column that scrolls vertically. It shows a title, then one
 * clickable row for each SettingsSection entry, and highlights the row equal to selected. The
 * sidebar keeps no selection state of its own: a tap only calls onSelect, so the caller must store
 * the new section and pass it back as selected before the highlight moves.
 */
package ru.selvelin.librum.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.selvelin.librum.R
import ru.selvelin.librum.localization.LibrumText

/**
 * Static local: reads are not tracked one by one, so a new provided value recomposes the whole
 * provided subtree. Where nothing is provided, readers get the default: not tablet, with
 * APPEARANCE selected.
 */
internal val LocalSettingsPresentation = staticCompositionLocalOf { SettingsPresentation() }

@Composable
internal fun SettingsSidebar(
    selected: SettingsSection,
    onSelect: (SettingsSection) -> Unit
) {
    // Modifier order matters here: the background comes before scroll and padding, so the tint
    // fills the whole 200dp strip. Padding comes after verticalScroll, so the 24dp top and bottom
    // insets scroll with the content.
    Column(
        modifier = Modifier
            .width(200.dp)
            .fillMaxHeight()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.40f))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // The resource id comes first and the literal is passed to LibrumText.get as the fallback
        // text.
        Text(
            text = LibrumText.get(R.string.librum_text_144, "Настройки"),
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp)
        )
        // Rows follow the declaration order of the enum entries. Background is applied before
        // clickable and padding, so both the highlight and the tap target cover the padded row.
        SettingsSection.entries.forEach { section ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (section == selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                        shape = RoundedCornerShape(14.dp)
                    )
                    .clickable { onSelect(section) }
                    .padding(horizontal = 12.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The text beside the icon names the section, so the icon has no description of
                // its own.
                Icon(
                    imageVector = section.icon,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Text(
                    text = LibrumText.get(section.titleId, section.fallback),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }
}
