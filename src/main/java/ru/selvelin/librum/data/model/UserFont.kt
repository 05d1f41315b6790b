package ru.selvelin.librum.data.model

import java.util.Locale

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

/**
 * Groups [this] by **case-insensitive trimmed** [UserFont.familyName]. Insertion order is
 * preserved, both across families and across the faces inside each family (first occurrence of
 * a family keeps its position; later faces of the same family append to its list).
 */
fun List<UserFont>.groupedFamilies(): List<List<UserFont>> {
    // LinkedHashMap keeps families in first-seen order.
    val buckets = LinkedHashMap<String, MutableList<UserFont>>()
    for (font in this) {
        // Locale.ROOT keeps keys locale-independent, so "I" still matches "i" on a Turkish device.
        val key = font.familyName.trim().lowercase(Locale.ROOT)
        buckets.getOrPut(key) { mutableListOf() }.add(font)
    }
    return buckets.values.toList()
}
