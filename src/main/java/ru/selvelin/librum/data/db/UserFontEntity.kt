/*
 * Room entity for one user-added font row in user_fonts, keyed by id; addedAt defaults to the
 * creation time in milliseconds.
 */
package ru.selvelin.librum.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import ru.selvelin.librum.data.model.UserFont

/**
 * A font the user added, stored in the `user_fonts` table.
 */
@Entity(tableName = "user_fonts")
data class UserFontEntity(
    @PrimaryKey val id: String,
    val displayName: String,
    val familyName: String,
    val styleName: String,
    val weight: Int,
    val italic: Boolean,
    val filePath: String,
    val fileSize: Long,
    val addedAt: Long = System.currentTimeMillis(),
) {
    /**
     * Copies every field except addedAt into UserFont, so the insertion time stays in the database
     * layer.
     */
    fun toModel(): UserFont = UserFont(
        id = id,
        displayName = displayName,
        familyName = familyName,
        styleName = styleName,
        weight = weight,
        italic = italic,
        filePath = filePath,
        fileSize = fileSize,
    )
}
