/*
 * Lets the user browse and edit Rime's word lists as tab-separated word, code and weight entries.
 * User dictionaries go through RimeEngine. A read exports the chosen dictionary to a cache text
 * file and parses it. A change writes a one-line file and imports it, and the weight tells add
 * from delete. The custom phrase list is edited as a plain text file instead. Both screens hand
 * load, add and delete callbacks to DictEntriesPage, which runs each change and then a fresh load
 * on IO, so the list is reread after every change.
 */
package com.melrorio.xime.ui.settings

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.rime.RimeEngine
import com.melrorio.xime.settings.DictEntry
import com.melrorio.xime.settings.SchemaManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Rime's text dictionaries (custom_phrase.txt, user-dictionary exports): "word\tcode\tweight" lines, # comments. */
internal fun parseDictLine(line: String): DictEntry? =
    line.takeUnless { it.startsWith("#") }?.split('\t')?.takeIf { it.size >= 2 }
        ?.let { DictEntry(it[0], it[1], it.getOrNull(2)?.toIntOrNull()) }

/**
 * Inverse of parseDictLine: a null weight is left out rather than written empty, so
 * DictEntry("hi", "h", null) gives "hi\th" and DictEntry("hi", "h", 1) gives "hi\th\t1", and both
 * parse back to equal entries.
 */
internal fun DictEntry.toLine() = listOfNotNull(word, code, weight?.toString()).joinToString("\t")

/**
 * The phrase list sits in the Rime folder SchemaManager reports, and the screen below reads and
 * rewrites it there directly.
 */
internal fun customPhraseFile(ctx: Context) = File(SchemaManager.getRimeDir(ctx), "custom_phrase.txt")

/** Rime's user dictionaries: the rime folder's *.userdb databases, by dictionary name. */
internal fun userDictNames(ctx: Context): List<String> =
    SchemaManager.getRimeDir(ctx).list().orEmpty().filter { it.endsWith(".userdb") }.map { it.removeSuffix(".userdb") }.sorted()

/**
 * Reads a user dictionary by having the engine export it to a cache file, then parsing that file.
 * A negative export result counts as failure and shows as an empty list, the same as an empty
 * dictionary.
 */
internal fun readUserDict(engine: RimeEngine, ctx: Context, dict: String): List<DictEntry> {
    // There is one file name per dictionary, so each read reuses the file left by the previous
    // one.
    val file = File(ctx.cacheDir, "$dict.userdb.txt")
    if (engine.exportUserDict(dict, file) < 0) return emptyList()
    // Comment lines, blank lines and lines with fewer than two tab fields parse to null and are
    // dropped.
    return file.readLines().mapNotNull(::parseDictLine)
}

/** Adds [entry] to user dictionary [dict]; with a negative weight, deletes it. */
internal fun updateUserDict(engine: RimeEngine, ctx: Context, dict: String, entry: DictEntry) {
    // writeText replaces any earlier content, so each import carries exactly this one entry.
    val file = File(ctx.cacheDir, "$dict.import.txt").apply { writeText(entry.toLine() + "\n") }
    // The import result is not read here; the page sees the outcome only through the reload that
    // follows every change.
    engine.importUserDict(dict, file)
}

/**
 * Hub page of the dictionary settings: two navigation items and a note, with the callbacks
 * deciding where each item leads.
 */
@Composable
fun DictionaryHubContent(onBack: () -> Unit, onNavigateToUserDict: () -> Unit, onNavigateToCustomPhrase: () -> Unit) {
    SettingsPage(tr(R.string.s_cikuguanli), onBack) {
        SettingsSection(tr(R.string.s_cikuneirong)) {
            SettingsNavItem(tr(R.string.s_yonghuciku), tr(R.string.s_yongzhegefanganjixushuru_citia_3a000), onNavigateToUserDict)
            SettingsNavItem(tr(R.string.s_kuaijieduanyu), tr(R.string.s_buchongfanganmabiaozhiwaidecha_f3531), onNavigateToCustomPhrase)
        }
        Text(tr(R.string.s_fanganzidaidejingtaicibiao_dic_cca30), style = MaterialTheme.typography.bodySmall)
    }
}

/** Rime's user dictionaries: pick one, then list, add and delete its words. */
@Composable
fun UserDictContent(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // One engine for the screen's lifetime, built on the application context rather than the
    // activity's.
    val engine = remember { RimeEngine(ctx.applicationContext) }
    // null while the names are still being read; an empty list when the folder has no .userdb
    // entries.
    var dicts by remember { mutableStateOf<List<String>?>(null) }
    var dict by remember { mutableStateOf<String?>(null) }
    // Runs once on IO. isReady || deploy() calls deploy only when the engine is not ready, and its
    // result is discarded; the folder listing is read afterwards either way.
    LaunchedEffect(Unit) { dicts = withContext(Dispatchers.IO) { engine.isReady || engine.deploy(); userDictNames(ctx) } }
    // While a dictionary is open, back returns to the picker instead of leaving the screen; with
    // none open, this handler is disabled.
    BackHandler(dict != null) { dict = null }
    // Copied to a local val because a delegated var cannot be smart-cast; the lambdas below
    // capture this fixed name.
    val open = dict
    if (open != null) {
        // Adds always import weight 1 and deletes weight -1, whatever weight the entry carried.
        DictEntriesPage(open, { dict = null }, tr(R.string.s_tianjiacitiao), tr(R.string.s_fanganzidaicibiaoliruoyeyouta_0c530),
            load = { readUserDict(engine, ctx, open) },
            add = { updateUserDict(engine, ctx, open, it.copy(weight = 1)) },
            delete = { updateUserDict(engine, ctx, open, it.copy(weight = -1)) })
        // Returning here means the picker page is never composed while a dictionary is open.
        return
    }
    SettingsPage(tr(R.string.s_yonghuciku), onBack) {
        val list = dicts
        // There are three states: still reading, a folder with no user dictionaries, or one item
        // per name in sorted order.
        when {
            list == null -> Text(tr(R.string.s_zhengzaiduquciku))
            list.isEmpty() -> Text(tr(R.string.s_haimeiyouyonghuciku))
            else -> SettingsSection(tr(R.string.s_xuanzeyaochakandeciku)) { list.forEach { SettingsNavItem(it) { dict = it } } }
        }
    }
}

/** The phrases of custom_phrase.txt, which Rime's schemas offer as candidates for their codes. */
@Composable
fun CustomPhraseSettingsContent(onBack: () -> Unit) {
    val file = customPhraseFile(LocalContext.current)
    // A missing file reads as an empty list. Adding creates the folder if needed and appends one
    // line with weight 1. Deleting rewrites the file, keeping each line that does not parse to an
    // equal entry. Comment and malformed lines parse to null and stay, while every identical line
    // goes at once. Each kept line ends with a newline, so deleting the only line leaves an empty
    // file.
    DictEntriesPage(tr(R.string.s_kuaijieduanyu), onBack, tr(R.string.s_tianjiakuaijieduanyu), tr(R.string.s_kuaijieduanyuyongyubuchongfang_d0b76),
        load = { if (file.exists()) file.readLines().mapNotNull(::parseDictLine) else emptyList() },
        add = { file.parentFile?.mkdirs(); file.appendText(it.copy(weight = 1).toLine() + "\n") },
        delete = { entry -> file.writeText(file.readLines().filter { parseDictLine(it) != entry }.joinToString("") { "$it\n" }) })
}

/** Words of a dictionary with their codes: the + in the top bar adds one, the bin deletes one after asking. */
@Composable
private fun DictEntriesPage(
    title: String,
    onBack: () -> Unit,
    addTitle: String,
    note: String,
    load: () -> List<DictEntry>,
    add: (DictEntry) -> Unit,
    delete: (DictEntry) -> Unit,
) {
    // This scope is tied to the page, so a pending load or change is cancelled when the page
    // leaves composition.
    val scope = rememberCoroutineScope()
    // null until the first load returns; after that, the list as last read back.
    var entries by remember { mutableStateOf<List<DictEntry>?>(null) }
    var adding by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf<DictEntry?>(null) }
    // Every change goes through here. On IO it runs the action, then load, and publishes the fresh
    // list, so the screen shows what the store holds rather than a locally edited copy. Calls can
    // overlap, and each sets entries when its own load returns.
    val update = { action: () -> Unit -> scope.launch { entries = withContext(Dispatchers.IO) { action(); load() } } }
    // The first load passes an empty action, so only load runs.
    LaunchedEffect(Unit) { update {} }
    SettingsPage(title, onBack, actions = {
        IconButton(onClick = { adding = true }) { Icon(Icons.Filled.Add, addTitle) }
    }) {
        Text(note, style = MaterialTheme.typography.bodySmall)
        val list = entries
        // Shows the loading and empty texts; a non-empty list falls through to the rows below.
        if (list == null) Text(tr(R.string.s_zhengzaiduquciku)) else if (list.isEmpty()) Text(tr(R.string.s_zanwucitiao))
        list?.forEach { entry ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The word sits above its code and takes the row's spare width, so the delete
                // button stays at the end.
                Column(Modifier.weight(1f)) {
                    Text(entry.word)
                    Text(entry.code, style = MaterialTheme.typography.bodySmall)
                }
                // Only marks the entry; nothing is deleted until the dialog is confirmed.
                IconButton(onClick = { removing = entry }) { Icon(Icons.Filled.Delete, tr(R.string.s_shanchu)) }
            }
        }
    }
    // word and code are remembered inside this branch, so they are dropped when the dialog closes
    // and start empty each time it opens.
    if (adding) {
        var word by remember { mutableStateOf("") }
        var code by remember { mutableStateOf("") }
        // Confirm stays disabled until both fields hold non-blank text. The entry is built from
        // the trimmed text with no weight, and the add callback picks the weight.
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { Text(addTitle) },
            text = {
                Column {
                    // Characters below space, including tab and newline, are filtered out, because
                    // they would break the one-entry-per-line, tab-separated format.
                    OutlinedTextField(word, { word = it.filter { c -> c >= ' ' } }, label = { Text(tr(R.string.s_duanyu)) }, singleLine = true)
                    OutlinedTextField(code, { code = it.filter { c -> c >= ' ' } }, label = { Text(tr(R.string.s_bianma)) }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(enabled = word.isNotBlank() && code.isNotBlank(), onClick = {
                    adding = false
                    update { add(DictEntry(word.trim(), code.trim())) }
                }) { Text(tr(R.string.s_tianjia)) }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { Text(tr(R.string.s_quxiao)) } }
        )
    }
    // Confirming runs the delete and the reload through update; dismissing clears the pending
    // entry.
    removing?.let { entry ->
        SettingsConfirmDialog(tr(R.string.s_quedingshanchu_cicaozuobukechexiao, entry.word), { update { delete(entry) } }, { removing = null })
    }
}
