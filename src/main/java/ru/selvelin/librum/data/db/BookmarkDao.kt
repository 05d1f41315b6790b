/*
 * Room DAO for the bookmarks table: a live list per book, a one-shot read of the same list,
 * insertion, and deletion limited to one book.
 */
package ru.selvelin.librum.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BookmarkDao {

    /**
     * Newest first; id breaks ties between bookmarks made in the same millisecond.
     */
    @Query("SELECT * FROM bookmarks WHERE bookId = :bookId ORDER BY createdAt DESC, id DESC")
    fun observeForBook(bookId: Long): Flow<List<BookmarkEntity>>

    /**
     * Same query and order as observeForBook, read once.
     */
    @Query("SELECT * FROM bookmarks WHERE bookId = :bookId ORDER BY createdAt DESC, id DESC")
    suspend fun getForBook(bookId: Long): List<BookmarkEntity>

    /**
     * Returns the new row id.
     */
    @Insert
    suspend fun insert(bookmark: BookmarkEntity): Long

    /**
     * bookId must match too, so an id from another book removes nothing.
     */
    @Query("DELETE FROM bookmarks WHERE id = :id AND bookId = :bookId")
    suspend fun deleteById(id: Long, bookId: Long)
}
