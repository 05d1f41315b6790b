/*
 * Holds the process-wide Room database and starts text localization when the application process
 * is created. onCreate first initializes LibrumText, then builds the database file with three
 * schema migrations that Room applies in sequence to bring an older file up to version 4. Other
 * code reads the database through the public property, which only this class can assign.
 */
package ru.selvelin.librum

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import ru.selvelin.librum.data.db.AppDatabase
import ru.selvelin.librum.localization.LibrumText

class LibrumApplication : Application() {
    /**
     * Assigned once in onCreate; reading it before the application's onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var database: AppDatabase
        private set

    override fun onCreate() {
        super.onCreate()
        LibrumText.initialize(this)
        // Room chains the registered steps by version, so a file at version 1 runs 1→2, then 2→3,
        // then 3→4 on first open; if no step covered an installed version, opening would fail
        // instead of upgrading.
        database = Room.databaseBuilder(
            applicationContext,
            AppDatabase::class.java,
            "librum.db",
        )
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
            .build()
    }

    companion object {
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE books ADD COLUMN series TEXT")
                db.execSQL("ALTER TABLE books ADD COLUMN seriesIndex REAL")
                db.execSQL("ALTER TABLE books ADD COLUMN coverPath TEXT")
                // SQLite accepts an added NOT NULL column only when it has a default, so every
                // existing book gets lastReadAt 0.
                db.execSQL("""ALTER TABLE books
ADD COLUMN lastReadAt INTEGER
NOT NULL DEFAULT 0""".trimIndent())
                db.execSQL("""ALTER TABLE books
ADD COLUMN sourceCatalogId INTEGER""".trimIndent())
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS bookmarks (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        bookId INTEGER NOT NULL,
                        locator TEXT NOT NULL,
                        title TEXT,
                        snippet TEXT,
                        createdAt INTEGER NOT NULL
                    )
                    """.trimIndent(),
                )
                // bookId is the primary key, so each book has at most one saved position.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS reading_positions (
                        bookId INTEGER NOT NULL PRIMARY KEY,
                        locator TEXT NOT NULL,
                        progress REAL NOT NULL,
                        updatedAt INTEGER NOT NULL
                    )
                    """.trimIndent(),
                )
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE books ADD COLUMN sourceUrl TEXT")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // italic is stored as INTEGER because SQLite has no boolean column type.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS user_fonts (
    id TEXT NOT NULL PRIMARY KEY,
    displayName TEXT NOT NULL,
    familyName TEXT NOT NULL,
    styleName TEXT NOT NULL,
    weight INTEGER NOT NULL,
    italic INTEGER NOT NULL,
    filePath TEXT NOT NULL,
    fileSize INTEGER NOT NULL,
    addedAt INTEGER NOT NULL
)""".trimMargin(),
                )
            }
        }
    }
}
