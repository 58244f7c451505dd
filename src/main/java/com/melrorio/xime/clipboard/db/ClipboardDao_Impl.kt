/*
 * Implements ClipboardDao against Room's connection API: each method holds its SQL text and runs
 * it on __db through performSuspending or createFlow. Reads ask for a read-only connection without
 * a transaction, and writes ask for a writer connection inside a transaction. Inserts go through
 * one EntityInsertAdapter that binds all fourteen columns. Most other methods hand the connection,
 * SQL and arguments to a same-named helper or statement class in this package, and list arguments
 * expand into one placeholder per element. The two flows watch the ClipboardEntry table through
 * the database's invalidation tracker.
 */
package com.melrorio.xime.clipboard.db

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * What Room's compiler generates for [ClipboardDao], written by hand (no annotation processor runs
 * here): each method runs its piece in this package on a connection from the database.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL", "ClassName")
public class ClipboardDao_Impl(
  __db: RoomDatabase,
) : ClipboardDao {
  private val __db: RoomDatabase

  /**
   * Built once per DAO and reused by every insert; its column list and bind order must stay in
   * step.
   */
  private val __insertAdapterOfClipboardEntry: EntityInsertAdapter<ClipboardEntry>
  init {
    this.__db = __db
    this.__insertAdapterOfClipboardEntry = object : EntityInsertAdapter<ClipboardEntry>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next AUTOINCREMENT id; any
      // other id is kept and, with OR REPLACE, overwrites the row holding it. For example, an
      // entry with id 0 gets a fresh id, while an entry with id 17 replaces row 17.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `ClipboardEntry` (`id`,`text`,`code`,`timestamp`,`isPinned`,`isQuickSend`,`consumed`,`type`,`imagePath`,`imageHash`,`mimeType`,`sizeBytes`,`width`,`height`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Indexes follow the column list above, 1 to 14; SQLite has no boolean type, so the three
      // flags bind as 1 or 0, and width and height are widened to Long.
      protected override fun bind(statement: SQLiteStatement, entity: ClipboardEntry) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.text)
        statement.bindText(3, entity.code)
        statement.bindLong(4, entity.timestamp)
        statement.bindLong(5, if (entity.isPinned) 1L else 0L)
        statement.bindLong(6, if (entity.isQuickSend) 1L else 0L)
        statement.bindLong(7, if (entity.consumed) 1L else 0L)
        statement.bindText(8, entity.type)
        statement.bindText(9, entity.imagePath)
        statement.bindText(10, entity.imageHash)
        statement.bindText(11, entity.mimeType)
        statement.bindLong(12, entity.sizeBytes)
        statement.bindLong(13, entity.width.toLong())
        statement.bindLong(14, entity.height.toLong())
      }
    }
  }

  /**
   * insertAndReturnId returns the rowid of the inserted row, which is its id; false, true asks for
   * a writable connection inside a transaction.
   */
  public override suspend fun insert(entry: ClipboardEntry): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfClipboardEntry.insertAndReturnId(_connection, entry)
  }

  public override suspend fun setPinned(id: Long, pinned: Boolean) {
    val _sql: String = "UPDATE ClipboardEntry SET isPinned = ? WHERE id = ?"
    // Binds inline: pinned as 1 or 0 at the first placeholder and id at the second, matching the
    // order in the SQL.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, if (pinned) 1L else 0L)
        _stmt.bindLong(2, id)
        _stmt.step()
      } finally {
        // Closing in finally releases the prepared statement even when a bind or step throws.
        _stmt.close()
      }
    }
  }

  public override fun observeAll(): Flow<List<ClipboardEntry>> {
    val _sql: String = "SELECT * FROM ClipboardEntry WHERE isQuickSend = 0 ORDER BY isPinned DESC, timestamp DESC"
    // createFlow re-runs the query whenever the invalidation tracker reports a change to
    // ClipboardEntry, so writes to quick-send rows also make this history flow emit; false runs
    // the query outside a transaction.
    return createFlow(__db, false, arrayOf("ClipboardEntry")) { _connection -> observeAll(_connection, _sql) }
  }

  public override fun observeQuickSend(): Flow<List<ClipboardEntry>> {
    val _sql: String = "SELECT * FROM ClipboardEntry WHERE isQuickSend = 1 ORDER BY timestamp DESC"
    // Watches the same table, so history writes re-emit this list too.
    return createFlow(__db, false, arrayOf("ClipboardEntry")) { _connection -> observeQuickSend(_connection, _sql) }
  }

  public override suspend fun allImages(): List<ClipboardEntry> {
    val _sql: String = "SELECT * FROM ClipboardEntry WHERE type = 'image' ORDER BY timestamp DESC"
    // true, false: a read-only connection and no transaction, as in the other lookups.
    return performSuspending(__db, true, false) { _connection -> allImages(_connection, _sql) }
  }

  public override suspend fun allImagePaths(): List<String> {
    val _sql: String = "SELECT imagePath FROM ClipboardEntry WHERE type = 'image'"
    return performSuspending(__db, true, false) { _connection -> allImagePaths(_connection, _sql) }
  }

  public override suspend fun findById(id: Long): ClipboardEntry? {
    val _sql: String = "SELECT * FROM ClipboardEntry WHERE id = ?"
    return performSuspending(__db, true, false) { _connection -> FindByIdStatement(_sql, id)(_connection) }
  }

  public override suspend fun findByIds(ids: List<Long>): List<ClipboardEntry> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM ClipboardEntry WHERE id IN (")
    // appendPlaceholders writes one ? per id, comma separated: three ids give IN (?,?,?).
    appendPlaceholders(_stringBuilder, ids.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection -> FindByIdsStatement(_sql, ids)(_connection) }
  }

  public override suspend fun findByText(text: String): ClipboardEntry? {
    val _sql: String = "SELECT * FROM ClipboardEntry WHERE isQuickSend = 0 AND type = 'text' AND text = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection -> findByTextStatement(_connection, _sql, text) }
  }

  public override suspend fun findQuickSendByText(text: String): ClipboardEntry? {
    val _sql: String = "SELECT * FROM ClipboardEntry WHERE isQuickSend = 1 AND text = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection -> findQuickSendByTextStatement(_connection, _sql, text) }
  }

  public override suspend fun findImageByHash(hash: String): ClipboardEntry? {
    val _sql: String = "SELECT * FROM ClipboardEntry WHERE isQuickSend = 0 AND type = 'image' AND imageHash = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection -> findImageByHashStatement(_connection, _sql, hash) }
  }

  public override suspend fun countUnpinned(): Int {
    val _sql: String = "SELECT COUNT(*) FROM ClipboardEntry WHERE isQuickSend = 0 AND isPinned = 0"
    return performSuspending(__db, true, false) { _connection -> countUnpinned(_connection, _sql) }
  }

  public override suspend fun countImages(): Int {
    val _sql: String = "SELECT COUNT(*) FROM ClipboardEntry WHERE type = 'image'"
    return performSuspending(__db, true, false) { _connection -> countImages(_connection, _sql) }
  }

  public override suspend fun countQuickSend(): Int {
    val _sql: String = "SELECT COUNT(*) FROM ClipboardEntry WHERE isQuickSend = 1"
    return performSuspending(__db, true, false) { _connection -> countQuickSend(_connection, _sql) }
  }

  public override suspend fun totalImageBytes(): Long {
    val _sql: String = "SELECT COALESCE(SUM(sizeBytes), 0) FROM ClipboardEntry WHERE type = 'image'"
    return performSuspending(__db, true, false) { _connection -> totalImageBytes(_connection, _sql) }
  }

  public override suspend fun trimUnpinned(limit: Int) {
    val _sql: String = "DELETE FROM ClipboardEntry WHERE isQuickSend = 0 AND isPinned = 0 AND id NOT IN (SELECT id FROM ClipboardEntry WHERE isQuickSend = 0 AND isPinned = 0 ORDER BY timestamp DESC LIMIT ?)"
    // The limit binds to the subquery's LIMIT, and every unpinned history row outside that newest
    // set is deleted. For example, 102 unpinned rows with limit 100 lose the two oldest, while
    // pinned and quick-send rows are untouched.
    return performSuspending(__db, false, true) { _connection -> trimUnpinned(_connection, _sql, limit) }
  }

  public override suspend fun trimImages(limit: Int) {
    val _sql: String = "DELETE FROM ClipboardEntry WHERE isQuickSend = 0 AND isPinned = 0 AND type = 'image' AND id NOT IN (SELECT id FROM ClipboardEntry WHERE isQuickSend = 0 AND isPinned = 0 AND type = 'image' ORDER BY timestamp DESC LIMIT ?)"
    // Same shape as trimUnpinned, but the delete and the subquery both add type = 'image', so text
    // rows never count toward the image limit.
    return performSuspending(__db, false, true) { _connection -> trimImages(_connection, _sql, limit) }
  }

  public override suspend fun trimQuickSend(limit: Int) {
    val _sql: String = "DELETE FROM ClipboardEntry WHERE isQuickSend = 1 AND id NOT IN (SELECT id FROM ClipboardEntry WHERE isQuickSend = 1 ORDER BY timestamp DESC LIMIT ?)"
    return performSuspending(__db, false, true) { _connection -> trimQuickSend(_connection, _sql, limit) }
  }

  public override suspend fun markConsumed(id: Long) {
    val _sql: String = "UPDATE ClipboardEntry SET consumed = 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection -> markConsumedStatement(_connection, _sql, id) }
  }

  public override suspend fun updateQuickSendItem(text: String, code: String, now: Long, id: Long) {
    val _sql: String = "UPDATE ClipboardEntry SET text = ?, code = ?, timestamp = ? WHERE id = ? AND isQuickSend = 1"
    // Arguments bind in SQL order text, code, now, id; the isQuickSend = 1 condition leaves
    // history rows unchanged.
    return performSuspending(__db, false, true) { _connection -> updateQuickSendItem(_connection, _sql, text, code, now, id) }
  }

  public override suspend fun deleteClipboardById(id: Long) {
    val _sql: String = "DELETE FROM ClipboardEntry WHERE id = ? AND isQuickSend = 0"
    return performSuspending(__db, false, true) { _connection -> deleteClipboardById(_connection, _sql, id) }
  }

  public override suspend fun deleteClipboardByIds(ids: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM ClipboardEntry WHERE isQuickSend = 0 AND id IN (")
    appendPlaceholders(_stringBuilder, ids.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Same placeholder expansion as findByIds; only history rows among the ids are deleted.
    return performSuspending(__db, false, true) { _connection -> DeleteClipboardByIdsStatement(_sql, ids)(_connection) }
  }

  public override suspend fun deleteImageByIds(ids: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM ClipboardEntry WHERE type = 'image' AND id IN (")
    appendPlaceholders(_stringBuilder, ids.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Filters on type alone, so image rows go whether they are history or quick-send rows.
    return performSuspending(__db, false, true) { _connection -> DeleteImageByIdsStatement(_sql, ids)(_connection) }
  }

  public override suspend fun deleteQuickSendById(id: Long) {
    val _sql: String = "DELETE FROM ClipboardEntry WHERE id = ? AND isQuickSend = 1"
    return performSuspending(__db, false, true) { _connection -> DeleteQuickSendByIdStatement(_sql, id)(_connection) }
  }

  public override suspend fun clearUnpinned() {
    val _sql: String = "DELETE FROM ClipboardEntry WHERE isQuickSend = 0 AND isPinned = 0"
    return performSuspending(__db, false, true) { _connection -> clearUnpinned(_connection, _sql) }
  }

  public override suspend fun clearAllClipboard() {
    val _sql: String = "DELETE FROM ClipboardEntry WHERE isQuickSend = 0"
    return performSuspending(__db, false, true) { _connection -> clearAllClipboard(_connection, _sql) }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM ClipboardEntry"
    // Removes every row of both kinds in one statement.
    return performSuspending(__db, false, true) { _connection -> deleteAll(_connection, _sql) }
  }
}
