/*
 * Binds limit to the first placeholder, executes the statement a single time, ignores any rows,
 * then closes it.
 */
package com.melrorio.xime.clipboard.db

import androidx.sqlite.SQLiteConnection

internal suspend fun trimQuickSend(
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
