/*
 * Shows the app's folders with their sizes and lets the user clear the ones that have a
 * confirmation text. Sizes are summed on the IO dispatcher, and the list stays null until that
 * finishes, so titles first appear without a size. A clear tap stores the item in `clearing`,
 * which opens the confirm dialog. Confirming deletes the item's old entries and bumps `clears`,
 * which restarts the size effect so that every size is measured again.
 */
package com.melrorio.xime.ui.settings

import android.text.format.Formatter
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.settings.SchemaManager
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One of the app's folders: its size, and, when [confirm] is set, a way to clear what it holds from before [keepSince]. */
internal class StorageItem(val title: Int, val note: Int, val dir: File, val confirm: Int? = null, val keepSince: Long = Long.MAX_VALUE) {
    /**
     * Sums the lengths of all files under the folder, subfolders included, so the Rime folder's
     * total also counts its build folder.
     */
    fun size(): Long = dir.walk().filter { it.isFile }.sumOf { it.length() }

    /**
     * Deletes only top-level entries older than [keepSince], each with everything inside it. The
     * default Long.MAX_VALUE takes every entry, and a missing folder gives an empty list, so
     * nothing is deleted. A subfolder is judged by its own timestamp, not by its files'.
     */
    fun clear() = dir.listFiles().orEmpty().filter { it.lastModified() < keepSince }.forEach { it.deleteRecursively() }
}

/** The sizes of the app's folders, and clearing the ones that can be fetched or rebuilt again. */
@Composable
fun StorageSpaceScreen(onBack: () -> Unit, onNavigateToPlugins: () -> Unit) {
    val ctx = LocalContext.current
    // Built once and kept across recompositions, so the logs' cutoff is fixed when the screen is
    // first composed.
    val items = remember {
        // Today with hour, minute and second set to 0; as the logs' keepSince, it keeps entries
        // modified today.
        val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }
        val rime = SchemaManager.getRimeDir(ctx)
        listOf(
            StorageItem(R.string.s_fanganyuciku, R.string.s_yianzhuangfangan_yonghucikuyuz_4ff01, rime),
            StorageItem(R.string.s_fanganbianyihuancun, R.string.s_shurufangandebianyichanwuyuriz_09c3d, File(rime, "build"), R.string.s_jiangshanchushurufangandebiany_b1f06),
            StorageItem(R.string.s_yixiazaifanganbao, R.string.s_fanganshichangdeanzhuangbao_ne_dc374, File(ctx.filesDir, "market"), R.string.s_jiangshanchufanganshichangzhon_72ec1),
            StorageItem(R.string.s_lixianmoxing, R.string.s_lianxiang_shouxie_yuyinshibiem_92b32, File(ctx.filesDir, "models"), R.string.s_jiangshanchusuoyouyixiazaideli_16cee),
            StorageItem(R.string.s_rizhi, R.string.s_yunxingrizhiwenjian_baoliudang_cea09, File(ctx.filesDir, "logs"), R.string.s_jiangshanchulishiyunxingrizhi_83024, today.timeInMillis),
            StorageItem(R.string.s_huancun, R.string.s_tupianyulinshiwenjianhuancun_k_c74ad, ctx.cacheDir, R.string.s_jiangshanchutupianyulinshiwenj_f20ba),
        )
    }
    // Read only as the size effect's key: each increment measures all sizes again.
    var clears by remember { mutableIntStateOf(0) }
    // In the same order as items, so sizes[i] belongs to items[i].
    var sizes by remember { mutableStateOf<List<Long>?>(null) }
    // The item whose confirm dialog is open, or null when no dialog is shown.
    var clearing by remember { mutableStateOf<StorageItem?>(null) }
    LaunchedEffect(clears) { sizes = withContext(Dispatchers.IO) { items.map { it.size() } } }
    SettingsPage(tr(R.string.s_cunchukongjian), onBack) {
        items.forEachIndexed { i, item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f).padding(vertical = 4.dp)) {
                    // The formatted size follows the title after a middle dot once sizes is known;
                    // before that, only the title shows.
                    Text(tr(item.title) + (sizes?.let { " · " + Formatter.formatFileSize(ctx, it[i]) } ?: ""))
                    Text(tr(item.note), style = MaterialTheme.typography.bodySmall)
                }
                // Only items with a confirm text get a clear button; the Rime folder, which has
                // none, only shows its size.
                if (item.confirm != null) TextButton(onClick = { clearing = item }) { Text(tr(R.string.s_qingchu)) }
            }
        }
        SettingsSection(tr(R.string.s_chajian)) { SettingsNavItem(tr(R.string.s_chajianguanli), null, onNavigateToPlugins) }
    }
    // confirm!! holds because only the button of an item with a confirm text sets clearing.
    // Dismissing the dialog sets clearing back to null.
    clearing?.let { item ->
        SettingsConfirmDialog(tr(item.confirm!!), { item.clear(); clears++ }, { clearing = null })
    }
}
