/*
 * Binds text, code, now and id to parameters 1 to 4 in that order, then runs the statement once.
 * The SQL's placeholders must expect this same order.
 */
package com.melrorio.xime.clipboard.db

import androidx.sqlite.SQLiteConnection

internal suspend fun updateQuickSendItem(
    connection: SQLiteConnection,
    sql: String,
    text: String,
    code: String,
    now: Long,
    id: Long
) {
    val stmt = connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      stmt.bindText(_argIndex, text)
      _argIndex = 2
      stmt.bindText(_argIndex, code)
      _argIndex = 3
      stmt.bindLong(_argIndex, now)
      _argIndex = 4
      stmt.bindLong(_argIndex, id)
      stmt.step()
    } finally {
      stmt.close()
    }
}
