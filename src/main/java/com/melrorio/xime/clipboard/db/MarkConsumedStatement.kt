package com.melrorio.xime.clipboard.db

import androidx.sqlite.SQLiteConnection

// Runs the update that flags the entry with the given id as consumed.
internal suspend fun markConsumedStatement(
	connection: SQLiteConnection,
	sql: String,
	id: Long,
) {
	val stmt = connection.prepare(sql)
	var _argIndex = 1
	try {
		stmt.bindLong(_argIndex, id)
		// A single step executes the update; its return value is not checked.
		stmt.step()
	} finally {
		stmt.close()
	}
}
