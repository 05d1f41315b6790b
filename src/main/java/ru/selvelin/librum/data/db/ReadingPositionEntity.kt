/*
 * Room row keeping, per bookId, a locator string, a progress value and the time of its last
 * update.
 */
package ru.selvelin.librum.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "reading_positions")
data class ReadingPositionEntity(
    @PrimaryKey val bookId: Long,
    val locator: String,
    val progress: Float,
    val updatedAt: Long = System.currentTimeMillis(),
)
