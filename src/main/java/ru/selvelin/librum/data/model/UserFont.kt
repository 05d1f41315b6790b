package ru.selvelin.librum.data.model

data class UserFont(
    val id: String,
    val displayName: String,
    val familyName: String,
    val styleName: String,
    val weight: Int,
    val italic: Boolean,
    val filePath: String,
    val fileSize: Long
) {
    val readerId: String get() = "user:$id"
    /**
     * Only the first 16 characters of id are used: "abcdefghijklmnopqrst" gives
     * "LibrumUser_abcdefghijklmnop".
     */
    val cssFamily: String get() = "LibrumUser_${id.take(16)}"
}
