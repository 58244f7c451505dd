/*
 * Prepares the given SQL, steps it once with nothing bound, and closes it in finally.
 */
package com.melrorio.xime.clipboard.db

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun deleteAll(connection: SQLiteConnection, sql: String) {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        _stmt.step()
    } finally {
        _stmt.close()
    }
}
