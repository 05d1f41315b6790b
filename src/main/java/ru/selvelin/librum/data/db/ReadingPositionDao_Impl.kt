/*
 * Room's implementation of the reading-position DAO. save passes the entity to an upsert adapter
 * that pairs an INSERT with an UPDATE keyed on bookId. get prepares a SELECT, binds the book id,
 * maps the first row to an entity and closes the statement. Both calls run through
 * performSuspending on the same database: save as a write inside a transaction, and get as a
 * read-only call outside one.
 */
package ru.selvelin.librum.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.collections.emptyList
import kotlin.reflect.KClass

@Suppress("ConvertSecondaryConstructorToPrimary", "UNCHECKED_CAST", "LocalVariableName",
    "REDUNDANT_PROJECTION")
public class ReadingPositionDao_Impl(
  private val __db: RoomDatabase,
) : ReadingPositionDao {

  /**
   * The upsert runs the insert first, and if that hits the bookId primary key, it runs the update
   * adapter for the same entity instead.
   */
  private val __upsertAdapterOfReadingPositionEntity: EntityUpsertAdapter<ReadingPositionEntity>
    = EntityUpsertAdapter<ReadingPositionEntity>(object : EntityInsertAdapter<ReadingPositionEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `reading_positions` (`bookId`,`locator`,`progress`,`updatedAt`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ReadingPositionEntity) {
        statement.bindLong(1, entity.bookId)
        statement.bindText(2, entity.locator)
        // progress is a Float but is stored as a double, and get narrows it back with toFloat.
        statement.bindDouble(3, entity.progress.toDouble())
        statement.bindLong(4, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<ReadingPositionEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `reading_positions` SET `bookId` = ?,`locator` = ?,`progress` = ?,`updatedAt` = ? WHERE `bookId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ReadingPositionEntity) {
        statement.bindLong(1, entity.bookId)
        statement.bindText(2, entity.locator)
        statement.bindDouble(3, entity.progress.toDouble())
        statement.bindLong(4, entity.updatedAt)
        // The fifth parameter fills the WHERE clause, so the row is matched by the same bookId it
        // is rewritten with.
        statement.bindLong(5, entity.bookId)
      }
    })

  public override suspend fun save(position: ReadingPositionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfReadingPositionEntity.upsert(_connection, position)
  }

  public override suspend fun get(bookId: Long): ReadingPositionEntity? {
    val _sql: String = "\n        SELECT * FROM reading_positions\n        WHERE bookId = ?\n        LIMIT 1\n    "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bookId)
        // Column positions are looked up by name once, before stepping, and a missing column
        // throws instead of reading the wrong field.
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfLocator: Int = getColumnIndexOrThrow(_stmt, "locator")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // Only the first row is read, and since bookId is the primary key, at most one row can
        // match.
        val _result: ReadingPositionEntity?
        if (_stmt.step()) {
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpLocator: String
          _tmpLocator = _stmt.getText(_columnIndexOfLocator)
          val _tmpProgress: Float
          _tmpProgress = _stmt.getDouble(_columnIndexOfProgress).toFloat()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = ReadingPositionEntity(bookId = _tmpBookId,locator = _tmpLocator,progress = _tmpProgress,updatedAt = _tmpUpdatedAt)
        } else {
          // A book with no saved position yields null, not an exception.
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closing in finally releases the statement even when binding, stepping or reading throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column maps directly to a Long, String or double, so no type converters are listed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
