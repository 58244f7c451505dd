/*
 * Runs the given query and turns each result row into a ClipboardEntry. Columns are located by
 * name rather than by position, so the query may return them in any order. Each column index is
 * looked up once before the row loop and reused for every row. The statement is closed in finally
 * whether or not reading succeeds.
 */
package com.melrorio.xime.clipboard.db

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun allImages(connection: SQLiteConnection, sql: String): List<ClipboardEntry> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        // Each lookup throws at once if its named column is missing from the result, before any
        // row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfIsQuickSend: Int = getColumnIndexOrThrow(_stmt, "isQuickSend")
        val _columnIndexOfConsumed: Int = getColumnIndexOrThrow(_stmt, "consumed")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
        val _columnIndexOfImageHash: Int = getColumnIndexOrThrow(_stmt, "imageHash")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _result: MutableList<ClipboardEntry> = mutableListOf()
        // step() moves forward one row at a time and returns false after the last one, so an empty
        // result gives an empty list.
        while (_stmt.step()) {
            val _item: ClipboardEntry
            val _tmpId: Long
            _tmpId = _stmt.getLong(_columnIndexOfId)
            val _tmpText: String
            _tmpText = _stmt.getText(_columnIndexOfText)
            val _tmpCode: String
            _tmpCode = _stmt.getText(_columnIndexOfCode)
            val _tmpTimestamp: Long
            _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
            val _tmpIsPinned: Boolean
            // Flags are stored as integers and narrowed to Int before the test, so a stored 0
            // reads as false and 1 reads as true.
            _tmpIsPinned = _stmt.getLong(_columnIndexOfIsPinned).toInt() != 0
            val _tmpIsQuickSend: Boolean
            _tmpIsQuickSend = _stmt.getLong(_columnIndexOfIsQuickSend).toInt() != 0
            val _tmpConsumed: Boolean
            _tmpConsumed = _stmt.getLong(_columnIndexOfConsumed).toInt() != 0
            val _tmpType: String
            _tmpType = _stmt.getText(_columnIndexOfType)
            val _tmpImagePath: String
            _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
            val _tmpImageHash: String
            _tmpImageHash = _stmt.getText(_columnIndexOfImageHash)
            val _tmpMimeType: String
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
            val _tmpSizeBytes: Long
            _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
            val _tmpWidth: Int
            // Width and height are read as 64-bit values and narrowed with toInt(), which keeps
            // only the low 32 bits.
            _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
            val _tmpHeight: Int
            _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
            // Arguments are passed by position, so their order must match the ClipboardEntry
            // constructor.
            _item =
                ClipboardEntry(_tmpId,_tmpText,_tmpCode,_tmpTimestamp,_tmpIsPinned,_tmpIsQuickSend,_tmpConsumed,_tmpType,_tmpImagePath,_tmpImageHash,_tmpMimeType,_tmpSizeBytes,_tmpWidth,_tmpHeight)
            _result.add(_item)
        }
        return _result
    } finally {
        _stmt.close()
    }
}
