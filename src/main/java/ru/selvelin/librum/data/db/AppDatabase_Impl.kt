/*
 * Implements AppDatabase's Room plumbing: it creates the five tables and the identity row in a new
 * file, checks an existing file's tables column by column, tells the invalidation tracker which
 * tables to watch, and hands out one instance of each DAO. Room calls the open delegate's hooks as
 * it opens the file: createAllTables for a new file, the pre- and post-migrate hooks around any
 * migrations, onValidateSchema to compare tables, and onOpen at the end. The DAO implementations
 * receive this database and run their SQL through it.
 */
package ru.selvelin.librum.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read as tableInfoRead
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * The tables are created exactly as LibrumApplication's migrations leave them, so a fresh file and
 * a migrated one both pass onValidateSchema. lastReadAt keeps MIGRATION_1_2's DEFAULT 0.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVE_REDUNDANT_CALLS_OF_CONVERSION_METHOD"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built on first request and then reused. Kotlin's lazy is synchronized by default,
   * so two threads asking at once still share one instance. The DAO keeps this database to run its
   * statements.
   */
  private val _bookDao: Lazy<BookDao> = lazy {
    BookDao_Impl(this)
  }

  private val _bookmarkDao: Lazy<BookmarkDao> = lazy {
    BookmarkDao_Impl(this)
  }

  private val _catalogDao: Lazy<CatalogDao> = lazy {
    CatalogDao_Impl(this)
  }

  private val _readingPositionDao: Lazy<ReadingPositionDao> = lazy {
    ReadingPositionDao_Impl(this)
  }

  private val _userFontDao: Lazy<UserFontDao> = lazy {
    UserFontDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version must stay equal to the annotation's version 4. The same identity hash is passed
    // as both current and legacy hash and is also written into room_master_table below. On open,
    // Room compares the stored hash with these, so all three copies have to change together
    // whenever the table definitions change.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4, "b3aab5560c89ffe98983c6ea40ca6653", "b3aab5560c89ffe98983c6ea40ca6653") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Columns must match onValidateSchema below name for name, including nullability, primary
        // key and lastReadAt's DEFAULT 0. IF NOT EXISTS leaves a table that is already there
        // untouched, so this cannot reshape an old table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `books` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `author` TEXT, `fileUri` TEXT NOT NULL, `format` TEXT NOT NULL, `progress` REAL NOT NULL, `coverPath` TEXT, `series` TEXT, `seriesIndex` REAL, `lastReadAt` INTEGER NOT NULL DEFAULT 0, `sourceCatalogId` INTEGER, `sourceUrl` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `bookmarks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bookId` INTEGER NOT NULL, `locator` TEXT NOT NULL, `title` TEXT, `snippet` TEXT, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `reading_positions` (`bookId` INTEGER NOT NULL PRIMARY KEY, `locator` TEXT NOT NULL, `progress` REAL NOT NULL, `updatedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_fonts` (`id` TEXT NOT NULL PRIMARY KEY, `displayName` TEXT NOT NULL, `familyName` TEXT NOT NULL, `styleName` TEXT NOT NULL, `weight` INTEGER NOT NULL, `italic` INTEGER NOT NULL, `filePath` TEXT NOT NULL, `fileSize` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `catalogs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `url` TEXT NOT NULL, `username` TEXT, `password` TEXT)")
        // Room keeps the schema identity in a single row with id 42. INSERT OR REPLACE overwrites
        // that row, so rerunning this after dropAllTables does not fail on the existing key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b3aab5560c89ffe98983c6ea40ca6653')")
      }

      // Drops only the five data tables and leaves room_master_table; createAllTables rebuilds
      // them along with the identity row. A table added to createAllTables must be added here too,
      // or it survives a destructive reset with its old contents.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `books`")
        connection.execSQL("DROP TABLE IF EXISTS `bookmarks`")
        connection.execSQL("DROP TABLE IF EXISTS `reading_positions`")
        connection.execSQL("DROP TABLE IF EXISTS `user_fonts`")
        connection.execSQL("DROP TABLE IF EXISTS `catalogs`")
      }

      // No rows are seeded, so a new file starts with every table empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts the invalidation tracker on this connection, so writes to the tracked tables reach
      // observers such as BookDao_Impl.observeAll.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes Room's FTS content-sync triggers before migrations run; none of these five tables
      // is created as an FTS table.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No post-migration work; onValidateSchema checks the result.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected shape of each table and compares it with what tableInfoRead finds in
      // the file, returning at the first table that differs with both descriptions in the message.
      // The Column arguments are name, type, not-null flag, primary key position (1 for the key
      // column, 0 otherwise) and default value. A books table whose lastReadAt default is anything
      // other than 0, or has no default, therefore fails here.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsBooks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBooks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("author", TableInfo.Column("author", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("fileUri", TableInfo.Column("fileUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("format", TableInfo.Column("format", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("progress", TableInfo.Column("progress", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("coverPath", TableInfo.Column("coverPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("series", TableInfo.Column("series", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("seriesIndex", TableInfo.Column("seriesIndex", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("lastReadAt", TableInfo.Column("lastReadAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("sourceCatalogId", TableInfo.Column("sourceCatalogId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("sourceUrl", TableInfo.Column("sourceUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected table lists no foreign keys or indices, and tableInfoRead reads the file's
        // own, so a foreign key present in the file but not listed here makes the comparison fail.
        val _foreignKeysBooks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBooks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBooks: TableInfo = TableInfo("books", _columnsBooks, _foreignKeysBooks, _indicesBooks)
        val _existingBooks: TableInfo = tableInfoRead(connection, "books")
        // The message prints the expected and found descriptions side by side, so the differing
        // column can be read straight from the log.
        if (!_infoBooks.equals(_existingBooks)) {
          return RoomOpenDelegate.ValidationResult(false, "books(ru.selvelin.librum.data.db.BookEntity).\n Expected:\n$_infoBooks\n Found:\n$_existingBooks")
        }
        val _columnsBookmarks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBookmarks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("bookId", TableInfo.Column("bookId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("locator", TableInfo.Column("locator", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("title", TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("snippet", TableInfo.Column("snippet", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBookmarks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBookmarks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBookmarks: TableInfo = TableInfo("bookmarks", _columnsBookmarks, _foreignKeysBookmarks, _indicesBookmarks)
        val _existingBookmarks: TableInfo = tableInfoRead(connection, "bookmarks")
        if (!_infoBookmarks.equals(_existingBookmarks)) {
          return RoomOpenDelegate.ValidationResult(false, "bookmarks(ru.selvelin.librum.data.db.BookmarkEntity).\n Expected:\n$_infoBookmarks\n Found:\n$_existingBookmarks")
        }
        val _columnsReadingPositions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // bookId is the primary key here, so each book has at most one reading position, and the
        // key is never generated.
        _columnsReadingPositions.put("bookId", TableInfo.Column("bookId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReadingPositions.put("locator", TableInfo.Column("locator", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReadingPositions.put("progress", TableInfo.Column("progress", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReadingPositions.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReadingPositions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReadingPositions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoReadingPositions: TableInfo = TableInfo("reading_positions", _columnsReadingPositions, _foreignKeysReadingPositions, _indicesReadingPositions)
        val _existingReadingPositions: TableInfo = tableInfoRead(connection, "reading_positions")
        if (!_infoReadingPositions.equals(_existingReadingPositions)) {
          return RoomOpenDelegate.ValidationResult(false, "reading_positions(ru.selvelin.librum.data.db.ReadingPositionEntity).\n Expected:\n$_infoReadingPositions\n Found:\n$_existingReadingPositions")
        }
        val _columnsUserFonts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // user_fonts is keyed by a text id without AUTOINCREMENT, so every insert must supply the
        // id.
        _columnsUserFonts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserFonts.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserFonts.put("familyName", TableInfo.Column("familyName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserFonts.put("styleName", TableInfo.Column("styleName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserFonts.put("weight", TableInfo.Column("weight", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserFonts.put("italic", TableInfo.Column("italic", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserFonts.put("filePath", TableInfo.Column("filePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserFonts.put("fileSize", TableInfo.Column("fileSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserFonts.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUserFonts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserFonts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUserFonts: TableInfo = TableInfo("user_fonts", _columnsUserFonts, _foreignKeysUserFonts, _indicesUserFonts)
        val _existingUserFonts: TableInfo = tableInfoRead(connection, "user_fonts")
        if (!_infoUserFonts.equals(_existingUserFonts)) {
          return RoomOpenDelegate.ValidationResult(false, "user_fonts(ru.selvelin.librum.data.db.UserFontEntity).\n Expected:\n$_infoUserFonts\n Found:\n$_existingUserFonts")
        }
        val _columnsCatalogs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCatalogs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogs.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogs.put("url", TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogs.put("username", TableInfo.Column("username", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogs.put("password", TableInfo.Column("password", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCatalogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCatalogs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCatalogs: TableInfo = TableInfo("catalogs", _columnsCatalogs, _foreignKeysCatalogs, _indicesCatalogs)
        val _existingCatalogs: TableInfo = tableInfoRead(connection, "catalogs")
        if (!_infoCatalogs.equals(_existingCatalogs)) {
          return RoomOpenDelegate.ValidationResult(false, "catalogs(ru.selvelin.librum.data.db.CatalogEntity).\n Expected:\n$_infoCatalogs\n Found:\n$_existingCatalogs")
        }
        // Reached only when all five tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no shadow tables or views. The tracker watches the five tables by name, and a query
   * observed through createFlow re-runs when any table it names is written.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "books", "bookmarks", "reading_positions", "user_fonts", "catalogs")
  }

  /**
   * Deletes every row of the five tables. The false flag tells Room that no table declares foreign
   * keys.
   */
  public override fun clearAllTables() {
    super.performClear(false, "books", "bookmarks", "reading_positions", "user_fonts", "catalogs")
  }

  /**
   * Maps each DAO interface to the type converter classes its implementation needs. BookDao_Impl's
   * list is empty, so BookDao needs no converter.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(BookDao::class, BookDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BookmarkDao::class, BookmarkDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CatalogDao::class, CatalogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReadingPositionDao::class, ReadingPositionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UserFontDao::class, UserFontDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migrations are declared, so no spec classes are required and createAutoMigrations
   * returns an empty list.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * All five accessors return the lazily built instance, so repeated calls get the same DAO.
   */
  public override fun bookDao(): BookDao = _bookDao.value

  public override fun bookmarkDao(): BookmarkDao = _bookmarkDao.value

  public override fun catalogDao(): CatalogDao = _catalogDao.value

  public override fun readingPositionDao(): ReadingPositionDao = _readingPositionDao.value

  public override fun userFontDao(): UserFontDao = _userFontDao.value
}
