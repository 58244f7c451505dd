/*
 * Returns the first value of the query's first row as an Int.
 */
package com.melrorio.xime.clipboard.db

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun countUnpinned(connection: SQLiteConnection, sql: String): Int {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        val _result: Int
        if (_stmt.step()) {
            // Narrowing from Long with toInt() wraps any count above Int.MAX_VALUE.
            _result = _stmt.getLong(0).toInt()
        } else {
            _result = 0
        }
        return _result
    } finally {
        _stmt.close()
    }
}
