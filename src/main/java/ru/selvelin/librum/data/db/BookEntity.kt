package ru.selvelin.librum.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A book in the library. format is a BookFormat name; lastReadAt stays 0 until the book is read.
 */
@Entity(tableName = "books")
data class BookEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val title: String,
    val author: String? = null,
    val fileUri: String,
    val format: String,
    val progress: Float = 0f,
    val coverPath: String? = null,
    val series: String? = null,
    val seriesIndex: Float? = null,
    // MIGRATION_1_2 adds the column with DEFAULT 0, so the entity declares the same default.
    @ColumnInfo(defaultValue = "0")
    val lastReadAt: Long = 0,
    val sourceCatalogId: Long? = null,
    val sourceUrl: String? = null,
)
