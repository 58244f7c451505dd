/*
 * Reads at most one row from a caller-supplied query, binding a single id to the first
 * placeholder, and maps that row into a ClipboardEntry. Column positions are resolved by name
 * before stepping, so the SELECT may list its columns in any order but must expose all fourteen
 * names. When the query yields no row the result is null, and the statement is closed on every
 * path, including when a lookup or read throws.
 */
package com.melrorio.xime.clipboard.db

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

internal class FindByIdStatement(
  private val sql: String,
  private val id: Long,
) {
  public operator fun invoke(connection: SQLiteConnection): ClipboardEntry? {
            val stmt = connection.prepare(sql)
            try {
                var argIndex = 1
                stmt.bindLong(argIndex,id)
                // getColumnIndexOrThrow throws when a name is absent from the result set, so a
                // query missing any column fails before a row is read.
                val _columnIndexOfId = getColumnIndexOrThrow(stmt, "id")
                val _columnIndexOfText = getColumnIndexOrThrow(stmt, "text")
                val _columnIndexOfCode = getColumnIndexOrThrow(stmt, "code")
                val _columnIndexOfTimestamp = getColumnIndexOrThrow(stmt, "timestamp")
                val _columnIndexOfIsPinned = getColumnIndexOrThrow(stmt, "isPinned")
                val _columnIndexOfIsQuickSend = getColumnIndexOrThrow(stmt, "isQuickSend")
                val _columnIndexOfConsumed = getColumnIndexOrThrow(stmt, "consumed")
                val _columnIndexOfType = getColumnIndexOrThrow(stmt, "type")
                val _columnIndexOfImagePath = getColumnIndexOrThrow(stmt, "imagePath")
                val _columnIndexOfImageHash = getColumnIndexOrThrow(stmt, "imageHash")
                val _columnIndexOfMimeType = getColumnIndexOrThrow(stmt, "mimeType")
                val _columnIndexOfSizeBytes = getColumnIndexOrThrow(stmt, "sizeBytes")
                val _columnIndexOfWidth = getColumnIndexOrThrow(stmt, "width")
                val _columnIndexOfHeight = getColumnIndexOrThrow(stmt, "height")
                val _result: ClipboardEntry?
                if (stmt.step()) {
                    val _tmpId: Long
                    _tmpId = stmt.getLong(_columnIndexOfId)
                    val _tmpText: String
                    _tmpText = stmt.getText(_columnIndexOfText)
                    val _tmpCode: String
                    _tmpCode = stmt.getText(_columnIndexOfCode)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpIsPinned: Boolean
                    // SQLite has no boolean type, so flags are stored as integers and any nonzero
                    // value, such as 1 or 2, becomes true.
                    _tmpIsPinned = stmt.getLong(_columnIndexOfIsPinned).toInt() != 0
                    val _tmpIsQuickSend: Boolean
                    _tmpIsQuickSend = stmt.getLong(_columnIndexOfIsQuickSend).toInt() != 0
                    val _tmpConsumed: Boolean
                    _tmpConsumed = stmt.getLong(_columnIndexOfConsumed).toInt() != 0
                    val _tmpType: String
                    _tmpType = stmt.getText(_columnIndexOfType)
                    val _tmpImagePath: String
                    _tmpImagePath = stmt.getText(_columnIndexOfImagePath)
                    val _tmpImageHash: String
                    _tmpImageHash = stmt.getText(_columnIndexOfImageHash)
                    val _tmpMimeType: String
                    _tmpMimeType = stmt.getText(_columnIndexOfMimeType)
                    val _tmpSizeBytes: Long
                    _tmpSizeBytes = stmt.getLong(_columnIndexOfSizeBytes)
                    val _tmpWidth: Int
                    // toInt keeps only the low 32 bits, so stored dimensions are expected to fit
                    // in an Int.
                    _tmpWidth = stmt.getLong(_columnIndexOfWidth).toInt()
                    val _tmpHeight: Int
                    _tmpHeight = stmt.getLong(_columnIndexOfHeight).toInt()
                    // Arguments are positional and follow the order of the ClipboardEntry
                    // constructor parameters.
                    _result = ClipboardEntry(_tmpId,_tmpText,_tmpCode,_tmpTimestamp,_tmpIsPinned,_tmpIsQuickSend,_tmpConsumed,_tmpType,_tmpImagePath,_tmpImageHash,_tmpMimeType,_tmpSizeBytes,_tmpWidth,_tmpHeight)
                } else {
                    // An id with no matching row yields null rather than an exception.
                    _result = null
                }
                return _result
            } finally {
                stmt.close()
            }
        
  }
}
