/*
 * Declares the books queries that Room runs through BookDao_Impl: an ordered live list, lookups by
 * id or by source URL, insert, progress updates and a cascading delete. deleteById is a default
 * method whose body calls the three single-table deletes, and the implementation wraps that body
 * in a transaction.
 */
package ru.selvelin.librum.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface BookDao {

    /**
     * Most recently read first; books never read (lastReadAt 0) follow, newest added first.
     */
    @Query("SELECT * FROM books ORDER BY lastReadAt DESC, id DESC")
    fun observeAll(): Flow<List<BookEntity>>

    @Query("SELECT * FROM books WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): BookEntity?

    @Query("SELECT * FROM books WHERE sourceUrl = :url LIMIT 1")
    suspend fun getBySourceUrl(url: String): BookEntity?

    @Insert
    suspend fun insert(book: BookEntity): Long

    /**
     * Saving progress counts as reading, so it also sets lastReadAt.
     */
    @Query("UPDATE books SET progress = :progress, lastReadAt = :readAt WHERE id = :bookId")
    suspend fun updateProgress(bookId: Long, progress: Float, readAt: Long = System.currentTimeMillis())

    /**
     * Removes the book with its bookmarks and reading position, all or nothing.
     */
    @Transaction
    suspend fun deleteById(id: Long) {
        // Bookmarks and position go first, then the book. Each step deletes by book id, so an id
        // with no rows deletes nothing and does not fail.
        deleteBookmarks(id)
        deletePosition(id)
        deleteBook(id)
    }

    @Query("DELETE FROM bookmarks WHERE bookId = :bookId")
    suspend fun deleteBookmarks(bookId: Long)

    @Query("DELETE FROM reading_positions WHERE bookId = :bookId")
    suspend fun deletePosition(bookId: Long)

    @Query("DELETE FROM books WHERE id = :id")
    suspend fun deleteBook(id: Long)
}
