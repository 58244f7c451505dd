/*
 * Runs the given statement once with limit bound to parameter 1. It reads no result and always
 * closes the statement.
 */
package com.melrorio.xime.clipboard.db

import androidx.sqlite.SQLiteConnection

internal suspend fun trimImages(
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
