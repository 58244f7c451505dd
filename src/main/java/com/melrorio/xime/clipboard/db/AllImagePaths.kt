/*
 * Runs the given query and gathers the first column of every row, as text, into a list.
 */
package com.melrorio.xime.clipboard.db

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun allImagePaths(connection: SQLiteConnection, sql: String): List<String> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
            val _item: String
            _item = _stmt.getText(0)
            _result.add(_item)
        }
        return _result
    } finally {
        // Closing here in finally releases the prepared statement even when reading throws.
        _stmt.close()
    }
}
