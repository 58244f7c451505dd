/*
 * Supplies Room with the ClipboardEntry schema for ClipboardDatabase. The open delegate creates
 * the table, records the identity hash, and on open checks that the existing table has exactly the
 * expected columns. The invalidation tracker watches ClipboardEntry, which lets the DAO's flows
 * re-emit after writes, and the DAO is created lazily once per database.
 */
package com.melrorio.xime.clipboard.db

import androidx.room3.InvalidationTracker
import androidx.room3.RoomOpenDelegate
import androidx.room3.util.TableInfo
import androidx.room3.util.TableInfo.Companion.read
import androidx.room3.util.dropFtsSyncTriggers
import androidx.room3.util.performClear
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/** What Room's compiler generates for [ClipboardDatabase], written by hand (no annotation processor runs here). */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL", "ClassName")
public class ClipboardDatabase_Impl : ClipboardDatabase() {
  /**
   * lazy makes every clipboardDao() call return the same ClipboardDao_Impl, built on first use.
   */
  private val _clipboardDao: Lazy<ClipboardDao> = lazy {
    ClipboardDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 and the identity hash given twice. The same hash is written to room_master_table
    // in createAllTables, and Room compares it with the stored one when an existing file opens.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "3eff21200f22652cc22928ee88f4831f", "3eff21200f22652cc22928ee88f4831f") {
      public override suspend fun createAllTables(connection: SQLiteConnection) {
        // Every column is NOT NULL, so a text row still stores strings for imagePath, imageHash
        // and mimeType and numbers for the size fields; id is an AUTOINCREMENT primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ClipboardEntry` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `text` TEXT NOT NULL, `code` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isPinned` INTEGER NOT NULL, `isQuickSend` INTEGER NOT NULL, `consumed` INTEGER NOT NULL, `type` TEXT NOT NULL, `imagePath` TEXT NOT NULL, `imageHash` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3eff21200f22652cc22928ee88f4831f')")
      }

      public override suspend fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `ClipboardEntry`")
      }

      public override suspend fun onCreate(connection: SQLiteConnection) {
      }

      public override suspend fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on this connection; without it the flows built by createFlow
        // would not learn about writes.
        internalInitInvalidationTracker(connection)
      }

      public override suspend fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override suspend fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override suspend fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsClipboardEntry: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Each Column gives name, SQL type, not-null flag, primary-key position and default; only
        // id has position 1, the rest have 0, and none has a default.
        _columnsClipboardEntry.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipboardEntry.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipboardEntry.put("code", TableInfo.Column("code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipboardEntry.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipboardEntry.put("isPinned", TableInfo.Column("isPinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipboardEntry.put("isQuickSend", TableInfo.Column("isQuickSend", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipboardEntry.put("consumed", TableInfo.Column("consumed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipboardEntry.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipboardEntry.put("imagePath", TableInfo.Column("imagePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipboardEntry.put("imageHash", TableInfo.Column("imageHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipboardEntry.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipboardEntry.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipboardEntry.put("width", TableInfo.Column("width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipboardEntry.put("height", TableInfo.Column("height", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClipboardEntry: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesClipboardEntry: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoClipboardEntry: TableInfo = TableInfo("ClipboardEntry", _columnsClipboardEntry, _foreignKeysClipboardEntry, _indicesClipboardEntry)
        // Reads the table as it exists in the file; equals compares columns, foreign keys and
        // indices, so an added, dropped or retyped column fails validation.
        val _existingClipboardEntry: TableInfo = read(connection, "ClipboardEntry")
        if (!_infoClipboardEntry.equals(_existingClipboardEntry)) {
          // The failure message puts the expected and the found table description side by side.
          return RoomOpenDelegate.ValidationResult(false, """ClipboardEntry(com.melrorio.xime.clipboard.db.ClipboardEntry).
              | Expected:
              |""".trimMargin() + _infoClipboardEntry + """
              |
              | Found:
              |""".trimMargin() + _existingClipboardEntry)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No shadow or view tables, so the tracker follows ClipboardEntry alone.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "ClipboardEntry")
  }

  public override suspend fun clearAllTables() {
    // performClear deletes the rows of ClipboardEntry; false says there are no foreign keys to
    // handle.
    performClear(this, false, "ClipboardEntry")
  }

  public override fun clipboardDao(): ClipboardDao = _clipboardDao.value
}
