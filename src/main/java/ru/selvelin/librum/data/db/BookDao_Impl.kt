/*
 * Carries out BookDao's queries over Room's SQLite connection API, binding BookEntity fields into
 * statement parameters and turning result rows back into BookEntity values. Writes go through
 * performSuspending as non-read-only work inside a transaction, and point reads as read-only work
 * outside one. observeAll goes through createFlow, which re-runs the query whenever the
 * invalidation tracker reports a write to books. Every statement is prepared, bound by 1-based
 * index, stepped, and closed in finally or use.
 */
package ru.selvelin.librum.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Bind indices follow the column order of the INSERT: 1 is id (nullif turns 0 into a generated key)
 * and 12 is sourceUrl.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVE_REDUNDANT_CALLS_OF_CONVERSION_METHOD"])
public class BookDao_Impl(
  __db: RoomDatabase,
) : BookDao {
  /**
   * The database every statement runs through, supplied by AppDatabase_Impl's lazy DAO field.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for every insert; it holds the INSERT text and how each
   * BookEntity field is bound.
   */
  private val __insertAdapterOfBookEntity: EntityInsertAdapter<BookEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfBookEntity = object : EntityInsertAdapter<BookEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL so that AUTOINCREMENT picks the key; any other id
      // is inserted as given. OR ABORT makes a clash with an existing id throw and leaves the
      // table unchanged. For example, id 0 inserts under the next key, such as 8, while id 5 on a
      // table already holding row 5 throws.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `books` (`id`,`title`,`author`,`fileUri`,`format`,`progress`,`coverPath`,`series`,`seriesIndex`,`lastReadAt`,`sourceCatalogId`,`sourceUrl`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BookEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        val _tmpAuthor: String? = entity.author
        // Nullable fields bind SQL NULL explicitly, so the column holds NULL and isNull finds it
        // again on read.
        if (_tmpAuthor == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpAuthor)
        }
        statement.bindText(4, entity.fileUri)
        statement.bindText(5, entity.format)
        // progress is a Float while SQLite REAL stores doubles, so it is widened here and narrowed
        // back with toFloat on read. The round trip returns the same Float: 0.1f widens to
        // 0.10000000149011612 and narrows back to 0.1f.
        statement.bindDouble(6, entity.progress.toDouble())
        val _tmpCoverPath: String? = entity.coverPath
        if (_tmpCoverPath == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpCoverPath)
        }
        val _tmpSeries: String? = entity.series
        if (_tmpSeries == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpSeries)
        }
        val _tmpSeriesIndex: Float? = entity.seriesIndex
        if (_tmpSeriesIndex == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpSeriesIndex.toDouble())
        }
        // lastReadAt is always bound as given. The column's DEFAULT 0 applies only to inserts that
        // omit the column, which this statement never does.
        statement.bindLong(10, entity.lastReadAt)
        val _tmpSourceCatalogId: Long? = entity.sourceCatalogId
        if (_tmpSourceCatalogId == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpSourceCatalogId)
        }
        val _tmpSourceUrl: String? = entity.sourceUrl
        if (_tmpSourceUrl == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpSourceUrl)
        }
      }
    }
  }

  /**
   * A write call inside a transaction. insertAndReturnId returns the new row id, which is the
   * generated key when id was 0.
   */
  public override suspend fun insert(book: BookEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfBookEntity.insertAndReturnId(_connection, book)
    _result
  }

  /**
   * Runs the three deletes of BookDao.deleteById in one transaction.
   */
  public override suspend fun deleteById(id: Long): Unit = performInTransactionSuspending(__db) {
    // super runs BookDao's default body. Its deleteBookmarks, deletePosition and deleteBook calls
    // come back to this class and run inside the transaction opened here, so an exception from any
    // of them rolls back the earlier deletes.
    super.deleteById(id)
  }

  public override fun observeAll(): Flow<List<BookEntity>> {
    val _sql: String = "SELECT * FROM books ORDER BY lastReadAt DESC, id DESC"
    // false runs the query outside a transaction. books is the only table watched, so changes to
    // bookmarks or reading_positions emit nothing. updateProgress writes books, so the flow emits
    // a fresh list, with that book at the top when its readAt is the latest.
    return createFlow(__db, false, arrayOf("books")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name, so the order in which SELECT * returns them does not
        // matter. A missing column throws instead of reading the wrong one.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfFileUri: Int = getColumnIndexOrThrow(_stmt, "fileUri")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfCoverPath: Int = getColumnIndexOrThrow(_stmt, "coverPath")
        val _columnIndexOfSeries: Int = getColumnIndexOrThrow(_stmt, "series")
        val _columnIndexOfSeriesIndex: Int = getColumnIndexOrThrow(_stmt, "seriesIndex")
        val _columnIndexOfLastReadAt: Int = getColumnIndexOrThrow(_stmt, "lastReadAt")
        val _columnIndexOfSourceCatalogId: Int = getColumnIndexOrThrow(_stmt, "sourceCatalogId")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _result: MutableList<BookEntity> = mutableListOf()
        // step returns false once the rows run out; an empty table gives an empty list, never
        // null.
        while (_stmt.step()) {
          val _item: BookEntity
          val _tmpId: Long
          // NOT NULL columns are read directly. Nullable ones check isNull first, because reading
          // NULL as an integer gives 0, which would turn a missing sourceCatalogId into a catalog
          // id of 0.
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String?
          if (_stmt.isNull(_columnIndexOfAuthor)) {
            _tmpAuthor = null
          } else {
            _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          }
          val _tmpFileUri: String
          _tmpFileUri = _stmt.getText(_columnIndexOfFileUri)
          val _tmpFormat: String
          _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          val _tmpProgress: Float
          _tmpProgress = _stmt.getDouble(_columnIndexOfProgress).toFloat()
          val _tmpCoverPath: String?
          if (_stmt.isNull(_columnIndexOfCoverPath)) {
            _tmpCoverPath = null
          } else {
            _tmpCoverPath = _stmt.getText(_columnIndexOfCoverPath)
          }
          val _tmpSeries: String?
          if (_stmt.isNull(_columnIndexOfSeries)) {
            _tmpSeries = null
          } else {
            _tmpSeries = _stmt.getText(_columnIndexOfSeries)
          }
          val _tmpSeriesIndex: Float?
          if (_stmt.isNull(_columnIndexOfSeriesIndex)) {
            _tmpSeriesIndex = null
          } else {
            _tmpSeriesIndex = _stmt.getDouble(_columnIndexOfSeriesIndex).toFloat()
          }
          val _tmpLastReadAt: Long
          _tmpLastReadAt = _stmt.getLong(_columnIndexOfLastReadAt)
          val _tmpSourceCatalogId: Long?
          if (_stmt.isNull(_columnIndexOfSourceCatalogId)) {
            _tmpSourceCatalogId = null
          } else {
            _tmpSourceCatalogId = _stmt.getLong(_columnIndexOfSourceCatalogId)
          }
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          // Named arguments tie each value read to its field, so reordering BookEntity's
          // parameters does not shuffle values.
          _item = BookEntity(id = _tmpId,title = _tmpTitle,author = _tmpAuthor,fileUri = _tmpFileUri,format = _tmpFormat,progress = _tmpProgress,coverPath = _tmpCoverPath,series = _tmpSeries,seriesIndex = _tmpSeriesIndex,lastReadAt = _tmpLastReadAt,sourceCatalogId = _tmpSourceCatalogId,sourceUrl = _tmpSourceUrl)
          _result.add(_item)
        }
        _result
      } finally {
        // Closed in finally, so a failed step or a throwing column lookup still releases the
        // statement.
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: Long): BookEntity? {
    val _sql: String = "SELECT * FROM books WHERE id = ? LIMIT 1"
    // Read-only call with no transaction. The id is bound as index 1, the only placeholder, before
    // the column lookups and the step.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfFileUri: Int = getColumnIndexOrThrow(_stmt, "fileUri")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfCoverPath: Int = getColumnIndexOrThrow(_stmt, "coverPath")
        val _columnIndexOfSeries: Int = getColumnIndexOrThrow(_stmt, "series")
        val _columnIndexOfSeriesIndex: Int = getColumnIndexOrThrow(_stmt, "seriesIndex")
        val _columnIndexOfLastReadAt: Int = getColumnIndexOrThrow(_stmt, "lastReadAt")
        val _columnIndexOfSourceCatalogId: Int = getColumnIndexOrThrow(_stmt, "sourceCatalogId")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _result: BookEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String?
          if (_stmt.isNull(_columnIndexOfAuthor)) {
            _tmpAuthor = null
          } else {
            _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          }
          val _tmpFileUri: String
          _tmpFileUri = _stmt.getText(_columnIndexOfFileUri)
          val _tmpFormat: String
          _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          val _tmpProgress: Float
          _tmpProgress = _stmt.getDouble(_columnIndexOfProgress).toFloat()
          val _tmpCoverPath: String?
          if (_stmt.isNull(_columnIndexOfCoverPath)) {
            _tmpCoverPath = null
          } else {
            _tmpCoverPath = _stmt.getText(_columnIndexOfCoverPath)
          }
          val _tmpSeries: String?
          if (_stmt.isNull(_columnIndexOfSeries)) {
            _tmpSeries = null
          } else {
            _tmpSeries = _stmt.getText(_columnIndexOfSeries)
          }
          val _tmpSeriesIndex: Float?
          if (_stmt.isNull(_columnIndexOfSeriesIndex)) {
            _tmpSeriesIndex = null
          } else {
            _tmpSeriesIndex = _stmt.getDouble(_columnIndexOfSeriesIndex).toFloat()
          }
          val _tmpLastReadAt: Long
          _tmpLastReadAt = _stmt.getLong(_columnIndexOfLastReadAt)
          val _tmpSourceCatalogId: Long?
          if (_stmt.isNull(_columnIndexOfSourceCatalogId)) {
            _tmpSourceCatalogId = null
          } else {
            _tmpSourceCatalogId = _stmt.getLong(_columnIndexOfSourceCatalogId)
          }
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          _result = BookEntity(id = _tmpId,title = _tmpTitle,author = _tmpAuthor,fileUri = _tmpFileUri,format = _tmpFormat,progress = _tmpProgress,coverPath = _tmpCoverPath,series = _tmpSeries,seriesIndex = _tmpSeriesIndex,lastReadAt = _tmpLastReadAt,sourceCatalogId = _tmpSourceCatalogId,sourceUrl = _tmpSourceUrl)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getBySourceUrl(url: String): BookEntity? {
    val _sql: String = "SELECT * FROM books WHERE sourceUrl = ? LIMIT 1"
    // Same mapping as getById, matched on sourceUrl. Books whose sourceUrl is NULL never match,
    // since SQL = with NULL is never true. When several books share one URL, the query does not
    // fix which row comes back.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, url)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfFileUri: Int = getColumnIndexOrThrow(_stmt, "fileUri")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfCoverPath: Int = getColumnIndexOrThrow(_stmt, "coverPath")
        val _columnIndexOfSeries: Int = getColumnIndexOrThrow(_stmt, "series")
        val _columnIndexOfSeriesIndex: Int = getColumnIndexOrThrow(_stmt, "seriesIndex")
        val _columnIndexOfLastReadAt: Int = getColumnIndexOrThrow(_stmt, "lastReadAt")
        val _columnIndexOfSourceCatalogId: Int = getColumnIndexOrThrow(_stmt, "sourceCatalogId")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _result: BookEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String?
          if (_stmt.isNull(_columnIndexOfAuthor)) {
            _tmpAuthor = null
          } else {
            _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          }
          val _tmpFileUri: String
          _tmpFileUri = _stmt.getText(_columnIndexOfFileUri)
          val _tmpFormat: String
          _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          val _tmpProgress: Float
          _tmpProgress = _stmt.getDouble(_columnIndexOfProgress).toFloat()
          val _tmpCoverPath: String?
          if (_stmt.isNull(_columnIndexOfCoverPath)) {
            _tmpCoverPath = null
          } else {
            _tmpCoverPath = _stmt.getText(_columnIndexOfCoverPath)
          }
          val _tmpSeries: String?
          if (_stmt.isNull(_columnIndexOfSeries)) {
            _tmpSeries = null
          } else {
            _tmpSeries = _stmt.getText(_columnIndexOfSeries)
          }
          val _tmpSeriesIndex: Float?
          if (_stmt.isNull(_columnIndexOfSeriesIndex)) {
            _tmpSeriesIndex = null
          } else {
            _tmpSeriesIndex = _stmt.getDouble(_columnIndexOfSeriesIndex).toFloat()
          }
          val _tmpLastReadAt: Long
          _tmpLastReadAt = _stmt.getLong(_columnIndexOfLastReadAt)
          val _tmpSourceCatalogId: Long?
          if (_stmt.isNull(_columnIndexOfSourceCatalogId)) {
            _tmpSourceCatalogId = null
          } else {
            _tmpSourceCatalogId = _stmt.getLong(_columnIndexOfSourceCatalogId)
          }
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          _result = BookEntity(id = _tmpId,title = _tmpTitle,author = _tmpAuthor,fileUri = _tmpFileUri,format = _tmpFormat,progress = _tmpProgress,coverPath = _tmpCoverPath,series = _tmpSeries,seriesIndex = _tmpSeriesIndex,lastReadAt = _tmpLastReadAt,sourceCatalogId = _tmpSourceCatalogId,sourceUrl = _tmpSourceUrl)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * readAt arrives already filled in: Kotlin takes the default from BookDao's declaration, and the
   * caller evaluates System.currentTimeMillis() when it omits readAt. Binding follows the
   * placeholders: 1 is progress, 2 is readAt and 3 is bookId. An id with no row updates nothing
   * and raises no error.
   */
  public override suspend fun updateProgress(bookId: Long, progress: Float, readAt: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE books SET progress = ?, lastReadAt = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindDouble(_argIndex, progress.toDouble())
      _argIndex = 2
      _stmt.bindLong(_argIndex, readAt)
      _argIndex = 3
      _stmt.bindLong(_argIndex, bookId)
      // step runs the UPDATE, and use closes the statement afterwards even if binding throws.
      _stmt.step()
    }
  }

  /**
   * Called on its own, this runs as its own write transaction; deleteById is the path that groups
   * it with the other two deletes.
   */
  public override suspend fun deleteBookmarks(bookId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM bookmarks WHERE bookId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, bookId)
      _stmt.step()
    }
  }

  public override suspend fun deletePosition(bookId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM reading_positions WHERE bookId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, bookId)
      _stmt.step()
    }
  }

  /**
   * Removes only the books row. Without deleteById, the book's bookmarks and reading position stay
   * behind, since no foreign key removes them.
   */
  public override suspend fun deleteBook(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM books WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * BookDao needs no type converters; AppDatabase_Impl.getRequiredTypeConverterClasses reads this
   * list.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
