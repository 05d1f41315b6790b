/*
 * One face of a user font: its data URL, weight and italic flag.
 */
package ru.selvelin.librum.fonts

data class UserFontFaceRegistration(
    val dataUrl: String,
    val weight: Int,
    val italic: Boolean
)
