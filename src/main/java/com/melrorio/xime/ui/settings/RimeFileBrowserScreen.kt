package com.melrorio.xime.ui.settings

import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.rime.RimeEngine
import com.melrorio.xime.settings.SchemaManager
import java.io.File

/** Rows for [files]: folders first, then by name. */
internal fun fileEntries(files: List<File>): List<FileEntry> =
    files.map { FileEntry(it, it.isDirectory, it.name, it.length(), it.lastModified()) }
        .sortedWith(compareBy({ !it.isDirectory }, { it.name }))

/** The start of a text file; a binary file (one with a NUL byte) is not shown. */
internal fun fileText(file: File): String {
    val buffer = ByteArray(64 * 1024)
    val n = file.inputStream().use { it.read(buffer) }.coerceAtLeast(0)
    if (buffer.take(n).contains(0)) return tr(R.string.s_buzhichidakaierjinzhiwenjian)
    return String(buffer, 0, n, Charsets.UTF_8)
}

/** The rime folder: walk its folders, read its text files, delete files. */
@Composable
fun RimeFileBrowserContent(onBack: () -> Unit) {
    val root = SchemaManager.getRimeDir(LocalContext.current)
    FileBrowser(tr(R.string.s_wenjianguanliqi), root, onBack, canDelete = true) { it.listFiles().orEmpty().toList() }
}

/** The schemas' dictionaries (*.dict.yaml) of the rime folder and Rime's shared data. */
@Composable
fun SchemaDictBrowserContent(onBack: () -> Unit) {
    val rimeDir = SchemaManager.getRimeDir(LocalContext.current)
    FileBrowser(tr(R.string.s_fangancibiao), rimeDir, onBack, canDelete = false) {
        listOf(rimeDir, File(RimeEngine.sharedDataDir)).flatMap { dir ->
            dir.listFiles { f -> f.name.endsWith(".dict.yaml") }.orEmpty().toList()
        }
    }
}

@Composable
private fun FileBrowser(title: String, root: File, onBack: () -> Unit, canDelete: Boolean, list: (File) -> List<File>) {
    val ctx = LocalContext.current
    var dir by remember { mutableStateOf(root) }
    var open by remember { mutableStateOf<File?>(null) }
    var removing by remember { mutableStateOf<FileEntry?>(null) }
    var deletions by remember { mutableIntStateOf(0) }
    val entries = remember(dir, deletions) { fileEntries(list(dir)) }
    val back: () -> Unit = { if (open != null) open = null else if (dir != root) dir = dir.parentFile ?: root else onBack() }
    BackHandler(open != null || dir != root, back)
    val viewing = open
    SettingsPage(viewing?.name ?: dir.relativeTo(root).path.ifEmpty { title }, back) {
        if (viewing != null) {
            Text(fileText(viewing), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            return@SettingsPage
        }
        entries.forEach { entry ->
            Row(
                Modifier.fillMaxWidth().clickable { if (entry.isDirectory) dir = entry.file else open = entry.file },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                    Text(if (entry.isDirectory) entry.name + "/" else entry.name)
                    if (!entry.isDirectory) Text(Formatter.formatFileSize(ctx, entry.size), style = MaterialTheme.typography.bodySmall)
                }
                if (canDelete) IconButton(onClick = { removing = entry }) { Icon(Icons.Filled.Delete, tr(R.string.s_shanchu)) }
            }
        }
    }
    removing?.let { entry ->
        SettingsConfirmDialog(tr(R.string.s_quedingshanchu_cicaozuobukechexiao, entry.name), {
            entry.file.deleteRecursively()
            deletions++
        }, { removing = null })
    }
}
