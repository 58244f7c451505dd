/*
 * Runs a caller-supplied query with every id bound to consecutive placeholders and collects each
 * returned row into a list of ClipboardEntry. Column indexes are looked up by name once, before
 * stepping, and reused for every row, so the query must expose all fourteen names but may order
 * them freely. Rows come back in whatever order the SQL produces, and the list length follows the
 * rows returned rather than the number of ids. An empty result gives an empty list, and the
 * statement is closed on every path.
 */
package com.melrorio.xime.clipboard.db

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

internal class FindByIdsStatement(
  private val sql: String,
  private val ids: List<Long>,
) {
  public operator fun invoke(connection: SQLiteConnection): List<ClipboardEntry> {
            val stmt = connection.prepare(sql)
            try {
                // argIndex starts at 1 because SQLite placeholders are 1-based, so ids [3, 5, 8]
                // bind to positions 1, 2 and 3.
                var argIndex = 1
                for (id in ids) {
                    stmt.bindLong(argIndex, id)
                    argIndex++
                }
                // Each lookup throws on a missing name, so a mismatched query fails before any row
                // is read, and resolving once avoids repeating the search for every row.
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
                val _result: MutableList<ClipboardEntry> = mutableListOf()
                // Each step advances to the next row and returns false when none remain, which
                // ends the loop.
                while (stmt.step()) {
                    val entry: ClipboardEntry
                    val _tmpId: Long
                    _tmpId = stmt.getLong(_columnIndexOfId)
                    val _tmpText: String
                    _tmpText = stmt.getText(_columnIndexOfText)
                    val _tmpCode: String
                    _tmpCode = stmt.getText(_columnIndexOfCode)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpIsPinned: Boolean
                    // Stored integers map to Boolean by a nonzero test, so 0 gives false and 1
                    // gives true.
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
                    // toInt keeps only the low 32 bits, so dimensions are expected to fit in an
                    // Int.
                    _tmpWidth = stmt.getLong(_columnIndexOfWidth).toInt()
                    val _tmpHeight: Int
                    _tmpHeight = stmt.getLong(_columnIndexOfHeight).toInt()
                    entry = ClipboardEntry(_tmpId,_tmpText,_tmpCode,_tmpTimestamp,_tmpIsPinned,_tmpIsQuickSend,_tmpConsumed,_tmpType,_tmpImagePath,_tmpImageHash,_tmpMimeType,_tmpSizeBytes,_tmpWidth,_tmpHeight)
                    _result.add(entry)
                }
                return _result
            } finally {
                stmt.close()
            }
        
  }
}
