/*
 * Executes the given statement with id bound to its first parameter, then closes it.
 */
package com.melrorio.xime.clipboard.db

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun deleteClipboardById(connection: SQLiteConnection, sql: String, id: Long) {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    var _argIndex: Int = 1
    try {
        // SQLite parameter indices start at 1.
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
    } finally {
        _stmt.close()
    }
}
