/*
 * Sends each message to logcat and, once init has set the file, also appends it as a "time
 * level/tag: message" line to logs/xime.log. Before init, only logcat gets the message.
 */
package com.melrorio.xime.util

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Logs to logcat and, once [init] has named the app, to a file that the settings' log viewer reads. */
object FileLogger {
    /**
     * Volatile so that the file set by init is seen by logging calls on other threads.
     */
    @Volatile
    var logFile: File? = null
        private set

    fun init(context: Context) {
        logFile = File(context.filesDir, "logs/xime.log").apply { parentFile?.mkdirs() }
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
        write("I", tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
        write("W", tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
        // The stack trace follows on new lines, so one entry may take up several lines of the
        // file.
        write("E", tag, if (throwable == null) message else "$message\n${Log.getStackTraceString(throwable)}")
    }

    /**
     * Synchronized so lines from concurrent callers are appended one at a time.
     */
    @Synchronized
    private fun write(level: String, tag: String, message: String) {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        logFile?.appendText("$time $level/$tag: $message\n")
    }
}
