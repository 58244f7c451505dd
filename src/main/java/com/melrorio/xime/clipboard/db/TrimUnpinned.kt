/*
 * Executes the supplied SQL once with limit as its only bound parameter, and closes the statement
 * afterward.
 */
package com.melrorio.xime.clipboard.db

import androidx.sqlite.SQLiteConnection

internal suspend fun trimUnpinned(
    connection: SQLiteConnection,
    sql: String,
    limit: Int
) {
    val stmt = connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      stmt.bindLong(_argIndex, limit.toLong())
      stmt.step()
    } finally {
      stmt.close()
    }
}
