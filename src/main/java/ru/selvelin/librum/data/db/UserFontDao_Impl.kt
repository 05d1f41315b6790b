/*
 * Implements UserFontDao over a RoomDatabase and stores UserFontEntity rows in the user_fonts
 * table. Every write goes through one upsert adapter, which tries an INSERT and, on an id
 * conflict, falls back to an UPDATE. Every read prepares a SQL statement on a connection supplied
 * by performSuspending or createFlow. The read then maps each row into a UserFontEntity column by
 * column and closes the statement in a finally block. observeAll returns a Flow that re-runs its
 * query when user_fonts changes, while getAll, getById, count and totalSize each read once.
 */
package ru.selvelin.librum.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVE_REDUNDANT_CALLS_OF_CONVERSION_METHOD"])
public class UserFontDao_Impl(
  __db: RoomDatabase,
) : UserFontDao {
  /**
   * The database handle shared by every method; each call gets its own connection from it through
   * performSuspending or createFlow.
   */
  private val __db: RoomDatabase

  /**
   * Pairs an insert statement with an update statement; upsert runs the insert and, if it hits a
   * primary-key conflict on id, binds the same entity to the update, so save never leaves two rows
   * with one id.
   */
  private val __upsertAdapterOfUserFontEntity: EntityUpsertAdapter<UserFontEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfUserFontEntity = EntityUpsertAdapter<UserFontEntity>(object : EntityInsertAdapter<UserFontEntity>() {
      public override fun createQuery(): String = "INSERT INTO `user_fonts` (`id`,`displayName`,`familyName`,`styleName`,`weight`,`italic`,`filePath`,`fileSize`,`addedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      public override fun bind(statement: SQLiteStatement, entity: UserFontEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.displayName)
        statement.bindText(3, entity.familyName)
        statement.bindText(4, entity.styleName)
        statement.bindLong(5, entity.weight.toLong())
        // SQLite has no boolean type, so italic is stored as 1 or 0 and read back as true for any
        // nonzero value.
        val _tmp: Int = if (entity.italic) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.filePath)
        statement.bindLong(8, entity.fileSize)
        statement.bindLong(9, entity.addedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<UserFontEntity>() {
      // The tenth parameter in WHERE id = ? is bound again from entity.id, so the conflicting row
      // is overwritten in place with all nine columns.
      public override fun createQuery(): String = "UPDATE `user_fonts` SET `id` = ?,`displayName` = ?,`familyName` = ?,`styleName` = ?,`weight` = ?,`italic` = ?,`filePath` = ?,`fileSize` = ?,`addedAt` = ? WHERE `id` = ?"

      public override fun bind(statement: SQLiteStatement, entity: UserFontEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.displayName)
        statement.bindText(3, entity.familyName)
        statement.bindText(4, entity.styleName)
        statement.bindLong(5, entity.weight.toLong())
        val _tmp: Int = if (entity.italic) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.filePath)
        statement.bindLong(8, entity.fileSize)
        statement.bindLong(9, entity.addedAt)
        statement.bindText(10, entity.id)
      }
    })
  }

  /**
   * performSuspending gets readOnly false and inTransaction true, so the insert-or-update pair
   * runs as one write transaction.
   */
  public override suspend fun save(font: UserFontEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfUserFontEntity.upsert(_connection, font)
  }

  public override fun observeAll(): Flow<List<UserFontEntity>> {
    val _sql: String = "SELECT * FROM user_fonts ORDER BY familyName, styleName, addedAt"
    // The table-name array tells Room which table's changes re-run this block; each emission is a
    // new list ordered by familyName, then styleName, then addedAt, so one family's fonts sit
    // together with the oldest first within a style.
    return createFlow(__db, false, arrayOf("user_fonts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the row loop; getColumnIndexOrThrow
        // throws if the result lacks a column, which keeps SELECT * tied to the entity's nine
        // fields.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfFamilyName: Int = getColumnIndexOrThrow(_stmt, "familyName")
        val _columnIndexOfStyleName: Int = getColumnIndexOrThrow(_stmt, "styleName")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfItalic: Int = getColumnIndexOrThrow(_stmt, "italic")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: MutableList<UserFontEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: UserFontEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpFamilyName: String
          _tmpFamilyName = _stmt.getText(_columnIndexOfFamilyName)
          val _tmpStyleName: String
          _tmpStyleName = _stmt.getText(_columnIndexOfStyleName)
          val _tmpWeight: Int
          // weight is read as a 64-bit integer and narrowed with toInt, mirroring the toLong
          // widening used when binding.
          _tmpWeight = _stmt.getLong(_columnIndexOfWeight).toInt()
          val _tmpItalic: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfItalic).toInt()
          _tmpItalic = _tmp != 0
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpFileSize: Long
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _item = UserFontEntity(_tmpId,_tmpDisplayName,_tmpFamilyName,_tmpStyleName,_tmpWeight,_tmpItalic,_tmpFilePath,_tmpFileSize,_tmpAddedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or row
        // conversion throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<UserFontEntity> {
    val _sql: String = "SELECT * FROM user_fonts ORDER BY familyName, styleName, addedAt"
    // Read-only and outside a transaction; the query and ordering match observeAll, but this
    // returns one snapshot instead of a stream.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfFamilyName: Int = getColumnIndexOrThrow(_stmt, "familyName")
        val _columnIndexOfStyleName: Int = getColumnIndexOrThrow(_stmt, "styleName")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfItalic: Int = getColumnIndexOrThrow(_stmt, "italic")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: MutableList<UserFontEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: UserFontEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpFamilyName: String
          _tmpFamilyName = _stmt.getText(_columnIndexOfFamilyName)
          val _tmpStyleName: String
          _tmpStyleName = _stmt.getText(_columnIndexOfStyleName)
          val _tmpWeight: Int
          _tmpWeight = _stmt.getLong(_columnIndexOfWeight).toInt()
          val _tmpItalic: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfItalic).toInt()
          _tmpItalic = _tmp != 0
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpFileSize: Long
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _item = UserFontEntity(_tmpId,_tmpDisplayName,_tmpFamilyName,_tmpStyleName,_tmpWeight,_tmpItalic,_tmpFilePath,_tmpFileSize,_tmpAddedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: String): UserFontEntity? {
    // LIMIT 1 and a single step mean at most one row is read; an unknown id yields null, not an
    // exception.
    val _sql: String = "SELECT * FROM user_fonts WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // SQLite parameter indexes start at 1.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfFamilyName: Int = getColumnIndexOrThrow(_stmt, "familyName")
        val _columnIndexOfStyleName: Int = getColumnIndexOrThrow(_stmt, "styleName")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfItalic: Int = getColumnIndexOrThrow(_stmt, "italic")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: UserFontEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpFamilyName: String
          _tmpFamilyName = _stmt.getText(_columnIndexOfFamilyName)
          val _tmpStyleName: String
          _tmpStyleName = _stmt.getText(_columnIndexOfStyleName)
          val _tmpWeight: Int
          _tmpWeight = _stmt.getLong(_columnIndexOfWeight).toInt()
          val _tmpItalic: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfItalic).toInt()
          _tmpItalic = _tmp != 0
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpFileSize: Long
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _result = UserFontEntity(_tmpId,_tmpDisplayName,_tmpFamilyName,_tmpStyleName,_tmpWeight,_tmpItalic,_tmpFilePath,_tmpFileSize,_tmpAddedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM user_fonts"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) returns one row even for an empty table, giving 0 through the query itself; the
        // value is narrowed to Int with toInt.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun totalSize(): Long {
    // SUM over an empty table is NULL, so COALESCE turns that case into 0 and the result is always
    // a number.
    val _sql: String = "SELECT COALESCE(SUM(fileSize), 0) FROM user_fonts"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a write transaction; an id with no matching row deletes nothing and raises no error,
   * and use closes the statement after the single step.
   */
  public override suspend fun deleteById(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM user_fonts WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to String, Int, Long or Boolean, so
     * no type converters are required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
