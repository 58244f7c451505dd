/*
 * Shows the tail of FileLogger's log in monospace, with one action that rereads the file and one
 * that empties it.
 */
package com.melrorio.xime.ui.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.util.FileLogger
import java.io.File

/** The last lines of the app's log file. */
internal fun readLog(file: File?): String =
    file?.takeIf { it.exists() }?.readLines()?.takeLast(500)?.joinToString("\n").orEmpty()

/** FileLogger's file: read, refresh, clear. */
@Composable
fun LogViewerScreen(onBack: () -> Unit) {
    // The logger's file may be null; then only the empty text shows, and clearing touches no file.
    val file = FileLogger.logFile
    var text by remember { mutableStateOf(readLog(file)) }
    SettingsPage(tr(R.string.s_rizhichakanqi), onBack, actions = {
        TextButton(onClick = { text = readLog(file) }) { Text(tr(R.string.s_shuaxin)) }
        TextButton(onClick = { file?.writeText(""); text = "" }) { Text(tr(R.string.s_qingkong)) }
    }) {
        if (file != null) Text(file.path, style = MaterialTheme.typography.bodySmall)
        // An empty string covers no file, a missing file and an empty one alike.
        if (text.isEmpty()) Text(tr(R.string.s_rizhiwenjianweikong))
        else Text(text, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
    }
}
