/*
 * Executes a caller-supplied SQL statement on a SQLite connection after binding each id, in list
 * order, to consecutive placeholders.
 */
package com.melrorio.xime.clipboard.db

import androidx.sqlite.SQLiteConnection

internal class DeleteClipboardByIdsStatement(
  private val sql: String,
  private val ids: List<Long>,
) {
  public operator fun invoke(connection: SQLiteConnection) {
            val stmt = connection.prepare(sql)
            try {
                // SQLite placeholders are 1-based, so ids [7, 9] bind to positions 1 and 2.
                var argIndex = 1
                for (id in ids) {
                    stmt.bindLong(argIndex, id)
                    argIndex++
                }
                stmt.step()
            } finally {
                stmt.close()
            }
        
  }
}
