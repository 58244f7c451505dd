/*
 * Looks up one row by a hash string through a query the caller passes in, and maps that row's
 * columns into a ClipboardEntry. Column positions are resolved after binding and before stepping.
 * The statement is released in the finally block whether a row is found, none is found, or reading
 * fails.
 */
package com.melrorio.xime.clipboard.db

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

// Returns the first image entry with the given hash, or null when there is none.
internal suspend fun findImageByHashStatement(
	connection: SQLiteConnection,
	sql: String,
	hash: String,
): ClipboardEntry? {
	// The statement is prepared outside the try, so a failure here leaves nothing to close and the
	// exception goes straight to the caller.
	val stmt = connection.prepare(sql)
	val argIndex = 1
	try {
		// The hash goes into the first positional placeholder, and the query string decides which
		// column it is compared against.
		stmt.bindText(argIndex, hash)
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
			// toInt keeps the low 32 bits of the stored integer, so a stored width of 4294967297
			// would come back as 1.
			_tmpWidth = stmt.getLong(_columnIndexOfWidth).toInt()
			val _tmpHeight: Int
			_tmpHeight = stmt.getLong(_columnIndexOfHeight).toInt()
			_result =
				ClipboardEntry(
					id = _tmpId,
					text = _tmpText,
					code = _tmpCode,
					timestamp = _tmpTimestamp,
					isPinned = _tmpIsPinned,
					isQuickSend = _tmpIsQuickSend,
					consumed = _tmpConsumed,
					type = _tmpType,
					imagePath = _tmpImagePath,
					imageHash = _tmpImageHash,
					mimeType = _tmpMimeType,
					sizeBytes = _tmpSizeBytes,
					width = _tmpWidth,
					height = _tmpHeight,
				)
		} else {
			_result = null
		}
		// Returning from inside try still runs the finally block, so the statement closes after
		// the result is chosen.
		return _result
	} finally {
		stmt.close()
	}
}
