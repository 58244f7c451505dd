/*
 * Runs the query it is given once and turns every row into a ClipboardEntry, in the order the
 * query returns them. All fourteen column positions are looked up by name before any row is read.
 * The query may list its columns in any order, but a missing name makes the lookup throw before
 * anything is read. The statement is closed in the finally block whether reading finishes or
 * throws.
 */
package com.melrorio.xime.clipboard.db

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

@Suppress("UNCHECKED_CAST")
internal suspend fun observeAll(connection: SQLiteConnection, sql: String): List<ClipboardEntry> {
    // This function owns the prepared statement, so the try block that follows has to close it on
    // every path.
    val stmt = connection.prepare(sql)
    try {
      val _cursorIndexOfId: Int
      _cursorIndexOfId = getColumnIndexOrThrow(stmt, "id")
      val _cursorIndexOfText: Int
      _cursorIndexOfText = getColumnIndexOrThrow(stmt, "text")
      val _cursorIndexOfCode: Int
      _cursorIndexOfCode = getColumnIndexOrThrow(stmt, "code")
      val _cursorIndexOfTimestamp: Int
      _cursorIndexOfTimestamp = getColumnIndexOrThrow(stmt, "timestamp")
      val _cursorIndexOfIsPinned: Int
      _cursorIndexOfIsPinned = getColumnIndexOrThrow(stmt, "isPinned")
      val _cursorIndexOfIsQuickSend: Int
      _cursorIndexOfIsQuickSend = getColumnIndexOrThrow(stmt, "isQuickSend")
      val _cursorIndexOfConsumed: Int
      _cursorIndexOfConsumed = getColumnIndexOrThrow(stmt, "consumed")
      val _cursorIndexOfType: Int
      _cursorIndexOfType = getColumnIndexOrThrow(stmt, "type")
      val _cursorIndexOfImagePath: Int
      _cursorIndexOfImagePath = getColumnIndexOrThrow(stmt, "imagePath")
      val _cursorIndexOfImageHash: Int
      _cursorIndexOfImageHash = getColumnIndexOrThrow(stmt, "imageHash")
      val _cursorIndexOfMimeType: Int
      _cursorIndexOfMimeType = getColumnIndexOrThrow(stmt, "mimeType")
      val _cursorIndexOfSizeBytes: Int
      _cursorIndexOfSizeBytes = getColumnIndexOrThrow(stmt, "sizeBytes")
      val _cursorIndexOfWidth: Int
      _cursorIndexOfWidth = getColumnIndexOrThrow(stmt, "width")
      val _cursorIndexOfHeight: Int
      _cursorIndexOfHeight = getColumnIndexOrThrow(stmt, "height")
      // An empty result gives back an empty list, not null.
      val _result: MutableList<ClipboardEntry> = mutableListOf()
      // step() moves to the next row and returns false after the last one, which ends the loop.
      while (stmt.step()) {
        val _item: ClipboardEntry
        val _tmpId: Long
        _tmpId = stmt.getLong(_cursorIndexOfId)
        val _tmpText: String
        _tmpText = stmt.getText(_cursorIndexOfText)
        val _tmpCode: String
        _tmpCode = stmt.getText(_cursorIndexOfCode)
        val _tmpTimestamp: Long
        _tmpTimestamp = stmt.getLong(_cursorIndexOfTimestamp)
        val _tmpIsPinned: Boolean
        // SQLite has no boolean type, so each flag is read as an integer: 0 becomes false and any
        // other value, such as 1, becomes true.
        _tmpIsPinned = stmt.getLong(_cursorIndexOfIsPinned).toInt() != 0
        val _tmpIsQuickSend: Boolean
        _tmpIsQuickSend = stmt.getLong(_cursorIndexOfIsQuickSend).toInt() != 0
        val _tmpConsumed: Boolean
        _tmpConsumed = stmt.getLong(_cursorIndexOfConsumed).toInt() != 0
        val _tmpType: String
        _tmpType = stmt.getText(_cursorIndexOfType)
        val _tmpImagePath: String
        _tmpImagePath = stmt.getText(_cursorIndexOfImagePath)
        val _tmpImageHash: String
        _tmpImageHash = stmt.getText(_cursorIndexOfImageHash)
        val _tmpMimeType: String
        _tmpMimeType = stmt.getText(_cursorIndexOfMimeType)
        val _tmpSizeBytes: Long
        _tmpSizeBytes = stmt.getLong(_cursorIndexOfSizeBytes)
        val _tmpWidth: Int
        _tmpWidth = stmt.getLong(_cursorIndexOfWidth).toInt()
        val _tmpHeight: Int
        _tmpHeight = stmt.getLong(_cursorIndexOfHeight).toInt()
        // The arguments are positional. Swapping two values of the same type, such as text and
        // code, would still compile but would put them in the wrong fields.
        _item = ClipboardEntry(_tmpId,_tmpText,_tmpCode,_tmpTimestamp,_tmpIsPinned,_tmpIsQuickSend,_tmpConsumed,_tmpType,_tmpImagePath,_tmpImageHash,_tmpMimeType,_tmpSizeBytes,_tmpWidth,_tmpHeight)
        _result.add(_item)
      }
      return _result
    } finally {
      stmt.close()
    }
}
