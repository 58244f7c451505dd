/*
 * Returns the first column of the first row as a Long, or 0 when the query returns no row.
 */
package com.melrorio.xime.clipboard.db

import androidx.sqlite.SQLiteConnection

internal suspend fun totalImageBytes(connection: SQLiteConnection, sql: String): Long {
    val stmt = connection.prepare(sql)
    try {
      val _result: Long
      if (stmt.step()) {
        _result = stmt.getLong(0)
      } else {
        _result = 0L
      }
      return _result
    } finally {
      stmt.close()
    }
}
