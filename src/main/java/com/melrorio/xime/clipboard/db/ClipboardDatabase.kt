/*
 * Room database over the single ClipboardEntry table at schema version 1. build opens the file
 * clipboard.db with the Android SQLite driver and returns a new instance on every call.
 */
package com.melrorio.xime.clipboard.db

import android.content.Context
import androidx.room3.Database
import androidx.room3.Room
import androidx.room3.RoomDatabase
import androidx.sqlite.driver.AndroidSQLiteDriver

@Database(entities = [ClipboardEntry::class], version = 1)
abstract class ClipboardDatabase : RoomDatabase() {
    abstract fun clipboardDao(): ClipboardDao

    companion object {
        fun build(context: Context): ClipboardDatabase =
            Room.databaseBuilder(context, ClipboardDatabase::class.java, "clipboard.db")
                .setDriver(AndroidSQLiteDriver()).build()
    }
}
