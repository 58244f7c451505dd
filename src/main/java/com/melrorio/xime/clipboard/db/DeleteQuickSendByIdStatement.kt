/*
 * Binds one id to the first placeholder of a caller-supplied statement, steps it once and closes
 * the prepared statement in every case.
 */
package com.melrorio.xime.clipboard.db

import androidx.sqlite.SQLiteConnection

internal class DeleteQuickSendByIdStatement(
  private val sql: String,
  private val id: Long,
) {
  public operator fun invoke(connection: SQLiteConnection) {
            val stmt = connection.prepare(sql)
            try {
                var argIndex = 1
                stmt.bindLong(argIndex,id)
                stmt.step()
            } finally {
                stmt.close()
            }
        
  }
}
