/*
 * Keeps one reading position per book: save inserts or overwrites the row for its bookId, and get
 * returns it or null.
 */
package ru.selvelin.librum.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface ReadingPositionDao {

    @Upsert
    suspend fun save(position: ReadingPositionEntity)

    @Query("""
        SELECT * FROM reading_positions
        WHERE bookId = :bookId
        LIMIT 1
    """)
    suspend fun get(bookId: Long): ReadingPositionEntity?
}
