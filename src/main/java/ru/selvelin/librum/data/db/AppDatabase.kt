/*
 * Declares the Room database over five tables and exposes one DAO per area of data. Room builds it
 * through AppDatabase_Impl, which supplies each DAO and checks the stored tables against this
 * schema when the file opens.
 */
package ru.selvelin.librum.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Version 4; LibrumApplication holds the migrations from 1. AppDatabase_Impl is written by hand,
 * as Room's compiler does not run in this build.
 */
@Database(
    entities = [
        BookEntity::class,
        BookmarkEntity::class,
        ReadingPositionEntity::class,
        UserFontEntity::class,
        CatalogEntity::class,
    ],
    version = 4,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun bookDao(): BookDao
    abstract fun bookmarkDao(): BookmarkDao
    abstract fun catalogDao(): CatalogDao
    abstract fun readingPositionDao(): ReadingPositionDao
    abstract fun userFontDao(): UserFontDao
}
