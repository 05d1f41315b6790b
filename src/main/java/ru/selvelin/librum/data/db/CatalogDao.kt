/*
 * Room DAO for the saved catalogs: a live list, insert, and delete by id.
 */
package ru.selvelin.librum.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CatalogDao {

    /**
     * In the order the catalogs were added.
     */
    @Query("SELECT * FROM catalogs ORDER BY id")
    fun observeAll(): Flow<List<CatalogEntity>>

    /**
     * Returns the new row id.
     */
    @Insert
    suspend fun insert(catalog: CatalogEntity): Long

    /**
     * An unknown id deletes nothing.
     */
    @Query("DELETE FROM catalogs WHERE id = :id")
    suspend fun deleteById(id: Long)
}
