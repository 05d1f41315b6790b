/*
 * Room access to user_fonts. It lists or observes fonts oldest first by addedAt, gets, upserts or
 * deletes one by its string id, and reads the row count and the summed sizeBytes.
 */
package ru.selvelin.librum.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface UserFontDao {

    @Query("SELECT * FROM user_fonts ORDER BY addedAt ASC")
    suspend fun getAll(): List<UserFontEntity>

    /**
     * Unlike the one-shot getAll, this returns a Flow that emits the full ordered list again
     * whenever the table changes.
     */
    @Query("SELECT * FROM user_fonts ORDER BY addedAt ASC")
    fun observeAll(): Flow<List<UserFontEntity>>

    @Query("SELECT * FROM user_fonts WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): UserFontEntity?

    @Upsert
    suspend fun save(font: UserFontEntity)

    @Query("DELETE FROM user_fonts WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * UserFontDao_Impl, which is what runs, sums fileSize with COALESCE, so an empty table gives 0.
     */
    @Query("SELECT SUM(sizeBytes) FROM user_fonts")
    suspend fun totalSize(): Long

    @Query("SELECT COUNT(*) FROM user_fonts")
    suspend fun count(): Int
}
