/*
 * Defines the fixed accent colours, each with a hex colour string for light and one for dark
 * appearance plus a localized label.
 */
package ru.selvelin.librum.data.model

import ru.selvelin.librum.R
import ru.selvelin.librum.localization.LibrumText

enum class AppAccent(
    val lightHex: String,
    val darkHex: String,
    private val labelId: Int,
    private val fallback: String,
) {
    GRAPHITE("#34373B", "#D8DADF", R.string.librum_text_000, "Графит"),
    BLUE("#315F9A", "#A9C7FF", R.string.librum_text_001, "Синий"),
    GREEN("#416B4D", "#A8D7B4", R.string.librum_text_002, "Зелёный"),
    TEAL("#006B68", "#7BDAD4", R.string.librum_text_003, "Бирюзовый"),
    AMBER("#805600", "#FFBA46", R.string.librum_text_004, "Янтарный"),
    PURPLE("#6B568E", "#D6BAFF", R.string.librum_text_005, "Фиолетовый"),
    GOLD("#806440", "#D8BE91", R.string.librum_text_006, "Золотистый"),
    ;
    /**
     * Computed on every read, so the label comes from LibrumText at call time rather than once at
     * enum initialisation.
     */
    val displayName: String
        get() = LibrumText.get(labelId, fallback)
}
