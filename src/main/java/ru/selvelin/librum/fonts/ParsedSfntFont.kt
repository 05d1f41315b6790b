/*
 * Holds a font's display, family and style names, weight, italic flag, extension and MIME type.
 */
package ru.selvelin.librum.fonts

internal data class ParsedSfntFont(
    val displayName: String,
    val familyName: String,
    val styleName: String,
    val weight: Int,
    val italic: Boolean,
    val extension: String,
    val mimeType: String,
)
