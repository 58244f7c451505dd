/*
 * Runs the supplied SQL a single step without binding anything, closing the statement in finally.
 */
package com.melrorio.xime.clipboard.db

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun clearUnpinned(connection: SQLiteConnection, sql: String) {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        _stmt.step()
    } finally {
        _stmt.close()
    }
}
