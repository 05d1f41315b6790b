package ru.selvelin.librum.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * locator is the Readium Locator as JSON. label and excerpt are stored in the title and snippet
 * columns that MIGRATION_1_2 creates.
 */
@Entity(tableName = "bookmarks")
data class BookmarkEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val bookId: Long,
    val locator: String,
    @ColumnInfo(name = "title")
    val label: String?,
    @ColumnInfo(name = "snippet")
    val excerpt: String?,
    val createdAt: Long = System.currentTimeMillis(),
)
