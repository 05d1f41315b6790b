/*
 * Implements BookmarkDao on Room's connection API. Each suspend method runs one prepared SQLite
 * statement through performSuspending, and observeForBook wraps its query in createFlow, so the
 * list is read again whenever the bookmarks table changes. Inserts go through one insert adapter
 * built in init, which binds the six columns in table order. Both reads map rows to BookmarkEntity
 * the same way, so a change to the entity's columns has to be made in both loops and in the
 * adapter.
 */
package ru.selvelin.librum.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The label and excerpt fields are the title and snippet columns.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVE_REDUNDANT_CALLS_OF_CONVERSION_METHOD"])
public class BookmarkDao_Impl(
  __db: RoomDatabase,
) : BookmarkDao {
  /**
   * Database whose connections every method borrows, held for the object's lifetime.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfBookmarkEntity: EntityInsertAdapter<BookmarkEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfBookmarkEntity = object : EntityInsertAdapter<BookmarkEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next rowid and a new
      // BookmarkEntity with the default id 0 gets a fresh key. A nonzero id is inserted as given,
      // and ABORT fails the statement if that id already exists.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `bookmarks` (`id`,`bookId`,`locator`,`title`,`snippet`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BookmarkEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.bookId)
        statement.bindText(3, entity.locator)
        // Nullable fields are bound as SQL NULL rather than as text; locator, bookId and createdAt
        // are non-null and are bound directly.
        val _tmpLabel: String? = entity.label
        if (_tmpLabel == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpLabel)
        }
        val _tmpExcerpt: String? = entity.excerpt
        if (_tmpExcerpt == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpExcerpt)
        }
        statement.bindLong(6, entity.createdAt)
      }
    }
  }

  /**
   * Writes in a transaction (the flags are read-only false, in-transaction true) and returns the
   * rowid of the inserted row.
   */
  public override suspend fun insert(bookmark: BookmarkEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfBookmarkEntity.insertAndReturnId(_connection, bookmark)
    _result
  }

  public override fun observeForBook(bookId: Long): Flow<List<BookmarkEntity>> {
    val _sql: String = "SELECT * FROM bookmarks WHERE bookId = ? ORDER BY createdAt DESC, id DESC"
    // createFlow watches the bookmarks table; each invalidation re-runs this block on a fresh
    // statement and emits the new list.
    return createFlow(__db, false, arrayOf("bookmarks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Index 1 fills the single ? placeholder with bookId.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bookId)
        // Indices are looked up by name once per query, so the column order of SELECT * does not
        // matter; a missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfLocator: Int = getColumnIndexOrThrow(_stmt, "locator")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfExcerpt: Int = getColumnIndexOrThrow(_stmt, "snippet")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<BookmarkEntity> = mutableListOf()
        // step() advances one row and returns false after the last, so a book without bookmarks
        // yields an empty list.
        while (_stmt.step()) {
          val _item: BookmarkEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpLocator: String
          _tmpLocator = _stmt.getText(_columnIndexOfLocator)
          val _tmpLabel: String?
          if (_stmt.isNull(_columnIndexOfLabel)) {
            _tmpLabel = null
          } else {
            _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          }
          val _tmpExcerpt: String?
          if (_stmt.isNull(_columnIndexOfExcerpt)) {
            _tmpExcerpt = null
          } else {
            _tmpExcerpt = _stmt.getText(_columnIndexOfExcerpt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = BookmarkEntity(id = _tmpId,bookId = _tmpBookId,locator = _tmpLocator,label = _tmpLabel,excerpt = _tmpExcerpt,createdAt = _tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closed in finally, so a row mapping that throws does not leave the statement open.
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as observeForBook, done once on a read-only connection without a transaction.
   */
  public override suspend fun getForBook(bookId: Long): List<BookmarkEntity> {
    val _sql: String = "SELECT * FROM bookmarks WHERE bookId = ? ORDER BY createdAt DESC, id DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bookId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfLocator: Int = getColumnIndexOrThrow(_stmt, "locator")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfExcerpt: Int = getColumnIndexOrThrow(_stmt, "snippet")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<BookmarkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BookmarkEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpLocator: String
          _tmpLocator = _stmt.getText(_columnIndexOfLocator)
          val _tmpLabel: String?
          if (_stmt.isNull(_columnIndexOfLabel)) {
            _tmpLabel = null
          } else {
            _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          }
          val _tmpExcerpt: String?
          if (_stmt.isNull(_columnIndexOfExcerpt)) {
            _tmpExcerpt = null
          } else {
            _tmpExcerpt = _stmt.getText(_columnIndexOfExcerpt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = BookmarkEntity(id = _tmpId,bookId = _tmpBookId,locator = _tmpLocator,label = _tmpLabel,excerpt = _tmpExcerpt,createdAt = _tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot DELETE in a transaction; when no row has both the id and the bookId, step() changes
   * nothing and no error is raised.
   */
  public override suspend fun deleteById(id: Long, bookId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM bookmarks WHERE id = ? AND bookId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // Second placeholder: the bookId that limits the delete.
      _argIndex = 2
      _stmt.bindLong(_argIndex, bookId)
      _stmt.step()
    }
  }

  /**
   * No TypeConverter classes are listed because every column is bound as a long, text or null.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
