/*
 * Reads a single-value query result as an Int.
 */
package com.melrorio.xime.clipboard.db

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun countQuickSend(connection: SQLiteConnection, sql: String): Int {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        val _result: Int
        if (_stmt.step()) {
            // The value is read as a Long and narrowed with toInt(), keeping only its low 32 bits.
            _result = _stmt.getLong(0).toInt()
        } else {
            // A query that yields no row counts as zero.
            _result = 0
        }
        return _result
    } finally {
        _stmt.close()
    }
}
