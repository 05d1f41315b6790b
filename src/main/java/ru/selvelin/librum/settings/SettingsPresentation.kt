/*
 * Defaults give a non-tablet layout with the appearance section selected.
 */
package ru.selvelin.librum.settings

internal data class SettingsPresentation(
    val tablet: Boolean = false,
    val selected: SettingsSection = SettingsSection.APPEARANCE
)
