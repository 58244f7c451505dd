/*
 * Executes the given statement once with no arguments, then closes it even if execution throws.
 */
package com.melrorio.xime.clipboard.db

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun clearAllClipboard(connection: SQLiteConnection, sql: String) {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        _stmt.step()
    } finally {
        _stmt.close()
    }
}
