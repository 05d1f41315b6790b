/*
 * Defines the fixed set of main navigation destinations, each pairing a route string with a label
 * looked up through LibrumText.
 */
package ru.selvelin.librum.ui.navigation

import ru.selvelin.librum.R
import ru.selvelin.librum.localization.LibrumText

internal sealed class MainDestination(
    val route: String,
    private val labelId: Int,
    private val fallback: String
) {
    /**
     * A getter, so the label is looked up again on every read instead of once at construction.
     */
    val label: String get() = LibrumText.get(labelId, fallback)

    data object Library : MainDestination("library", R.string.librum_text_049, "Библиотека")
    data object Catalogs : MainDestination("catalogs", R.string.librum_text_058, "Каталоги")
    data object Settings : MainDestination("settings", R.string.librum_text_144, "Настройки")
}
