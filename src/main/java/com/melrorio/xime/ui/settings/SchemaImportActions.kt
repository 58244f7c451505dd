package com.melrorio.xime.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.settings.SchemaManager
import com.melrorio.xime.settings.WirelessImportHelper
import kotlinx.coroutines.launch

/** The schema page's imports: a picked file, a URL, and a browser on the same network (wireless import). */
@Composable
fun SchemaImportActions() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var urlDialog by remember { mutableStateOf(false) }
    var wireless by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<Pair<String, SchemaManager.ImportResult>?>(null) }
    fun import(name: String, block: suspend () -> SchemaManager.ImportResult) {
        busy = true
        scope.launch { result = name to block(); busy = false }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) import(SchemaManager.getFileName(context, uri).orEmpty()) { SchemaManager.importSchemaFile(context, uri) }
    }
    Column {
        SettingsNavItem(tr(R.string.s_congwenjianxuanze)) { picker.launch(arrayOf("*/*")) }
        SettingsNavItem(tr(R.string.s_wangluodaoru), tr(R.string.s_zhichi_zip_he_tar_gz_geshi)) { urlDialog = true }
        SettingsNavItem(tr(R.string.s_liulanqidaoru)) { wireless = true }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    if (urlDialog) {
        var url by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { urlDialog = false },
            title = { Text(tr(R.string.s_wangluodaoru)) },
            text = { OutlinedTextField(url, { url = it }, label = { Text(tr(R.string.s_shuruyasuobaoxiazaidizhi)) }) },
            confirmButton = {
                TextButton(onClick = {
                    urlDialog = false
                    import(url.trim()) { SchemaManager.importFromUrl(context, url.trim()) }
                }) { Text(tr(R.string.s_daoru)) }
            },
        )
    }
    if (wireless) WirelessImportDialog { wireless = false }
    result?.let { (name, r) ->
        if (r.conflicts.isNotEmpty()) {
            ConflictDialog(name, r.conflicts, { result = null })
        } else {
            LaunchedEffect(r) {
                val message = when {
                    !r.success -> tr(R.string.s_daorushibai)
                    name.endsWith(".schema.yaml") -> tr(R.string.s_fangandaoruchenggong_qingdao_s_3a7ee)
                    r.directInstall -> tr(R.string.s_daoruchenggong_yifangru_rime_mulu)
                    else -> tr(R.string.s_yidaoru)
                }
                toast(context, message)
                result = null
            }
        }
    }
}

/** Runs the wireless import server while shown, with the address to open in a browser. */
@Composable
private fun WirelessImportDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val helper = remember { WirelessImportHelper(context.applicationContext) }
    var address by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(helper) {
        address = runCatching { "http://${WirelessImportHelper.lanAddress()}:${helper.start()}/" }.getOrElse { it.message.orEmpty() }
    }
    DisposableEffect(helper) { onDispose { helper.stop() } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr(R.string.s_liulanqidaoru)) },
        text = { address?.let { SelectionContainer { Text(it) } } ?: CircularProgressIndicator() },
        confirmButton = { TextButton(onClick = onDismiss) { Text(tr(R.string.s_guanbi)) } },
    )
}
