/*
 * Catalogues the built-in reader fonts, each with a stable id, display name, CSS family, asset
 * folder and file prefix, an optional variable weight range and a serif flag; fromId finds one by
 * id.
 */
package ru.selvelin.librum.data.model

enum class ReaderFont(
    val id: String,
    val displayName: String,
    val cssFamily: String,
    val assetFolder: String,
    val assetPrefix: String,
    val variableWeightRange: IntRange?,
    val serif: Boolean,
) {
    /**
     * Both Noto entries have a null weight range; the other four have one.
     */
    NOTO_SERIF("builtin:noto-serif", "Noto Serif", "Librum Noto Serif", "noto_serif", "NotoSerif", null, true),
    NOTO_SANS("builtin:noto-sans", "Noto Sans", "Librum Noto Sans", "noto_sans", "NotoSans", null, false),
    BITTER("builtin:bitter", "Bitter", "Librum Bitter", "bitter", "Bitter", 100..900, true),
    LITERATA("builtin:literata", "Literata", "Librum Literata", "literata", "Literata", 200..900, true),
    ROBOTO("builtin:roboto", "Roboto", "Librum Roboto", "roboto", "Roboto", 100..900, false),
    VOLLKORN("builtin:vollkorn", "Vollkorn", "Librum Vollkorn", "vollkorn", "Vollkorn", 400..900, true);

    companion object {
        /**
         * Returns null when no entry's id matches exactly; the comparison is case-sensitive.
         */
        fun fromId(id: String): ReaderFont? = entries.firstOrNull { it.id == id }
    }
}
