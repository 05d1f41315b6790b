/*
 * Groups a user font's faces under a reader ID and CSS family.
 */
package ru.selvelin.librum.fonts

data class UserFontRegistration(
    val readerId: String,
    val cssFamily: String,
    val faces: List<UserFontFaceRegistration>
)
