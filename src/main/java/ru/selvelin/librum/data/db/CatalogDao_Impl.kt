/*
 * Implements CatalogDao on Room's connection API in the same pattern as the bookmark DAO. It uses
 * an insert adapter made in init, a createFlow query over the catalogs table for the live list,
 * and a one-statement delete. Rows are mapped to CatalogEntity by column name, with username and
 * password read as null when the column is NULL.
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

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVE_REDUNDANT_CALLS_OF_CONVERSION_METHOD"])
public class CatalogDao_Impl(
  __db: RoomDatabase,
) : CatalogDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCatalogEntity: EntityInsertAdapter<CatalogEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCatalogEntity = object : EntityInsertAdapter<CatalogEntity>() {
      // An id of 0 becomes NULL through nullif, so new catalogs get a rowid from SQLite; a nonzero
      // id that already exists aborts the insert.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `catalogs` (`id`,`name`,`url`,`username`,`password`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CatalogEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.url)
        // Absent optional credentials go in as NULL, so an empty string and a missing value stay
        // distinct.
        val _tmpUsername: String? = entity.username
        if (_tmpUsername == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpUsername)
        }
        val _tmpPassword: String? = entity.password
        if (_tmpPassword == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpPassword)
        }
      }
    }
  }

  /**
   * Read-write transaction that returns the new catalog's rowid.
   */
  public override suspend fun insert(catalog: CatalogEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCatalogEntity.insertAndReturnId(_connection, catalog)
    _result
  }

  public override fun observeAll(): Flow<List<CatalogEntity>> {
    val _sql: String = "SELECT * FROM catalogs ORDER BY id"
    // Re-queried and re-emitted whenever the catalogs table is invalidated; the query has no
    // parameters to bind.
    return createFlow(__db, false, arrayOf("catalogs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name; a missing one throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfPassword: Int = getColumnIndexOrThrow(_stmt, "password")
        val _result: MutableList<CatalogEntity> = mutableListOf()
        // With no rows the returned list is empty.
        while (_stmt.step()) {
          val _item: CatalogEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpUsername: String?
          if (_stmt.isNull(_columnIndexOfUsername)) {
            _tmpUsername = null
          } else {
            _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          }
          val _tmpPassword: String?
          if (_stmt.isNull(_columnIndexOfPassword)) {
            _tmpPassword = null
          } else {
            _tmpPassword = _stmt.getText(_columnIndexOfPassword)
          }
          _item = CatalogEntity(id = _tmpId,name = _tmpName,url = _tmpUrl,username = _tmpUsername,password = _tmpPassword)
          _result.add(_item)
        }
        _result
      } finally {
        // Closed in finally even if mapping a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * Runs the DELETE once in a transaction; finding no match is not an error.
   */
  public override suspend fun deleteById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM catalogs WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Empty because every column binds as a long, text or null without converters.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
