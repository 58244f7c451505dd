package com.melrorio.xime.ui.settings

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.rime.RimeEngine
import com.melrorio.xime.service.SchemaController
import com.melrorio.xime.settings.SchemaManager
import com.melrorio.xime.settings.SettingsPreferences
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A schema file in the rime folder or Rime's shared data: its id and the name it gives itself. */
internal data class SchemaFile(val id: String, val name: String)

internal fun findSchemaFiles(ctx: Context): List<SchemaFile> =
    listOf(SchemaManager.getRimeDir(ctx), File(RimeEngine.sharedDataDir))
        .flatMap { dir -> dir.listFiles { f -> f.name.endsWith(".schema.yaml") }.orEmpty().toList() }
        .map { f ->
            val id = f.name.removeSuffix(".schema.yaml")
            val name = f.useLines { lines -> lines.firstNotNullOfOrNull { NAME_LINE.find(it)?.groupValues?.get(1) } }
            SchemaFile(id, name ?: id)
        }
        .distinctBy { it.id }.sortedBy { it.id }

private val NAME_LINE = Regex("^\\s+name:\\s*\"?([^\"]+?)\"?\\s*$")

/** Rime's schemas: tick the ones to deploy, pick the current one, deploy. */
@Composable
fun SchemaSettingsContent(
    onBack: () -> Unit,
    onNavigateToMarket: () -> Unit,
    onNavigateToRimeFileBrowser: () -> Unit,
    onNavigateToDictBrowser: () -> Unit,
    onNavigateToImported: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val engine = remember { RimeEngine(ctx.applicationContext) }
    val schemas = remember { findSchemaFiles(ctx) }
    var enabled by remember { mutableStateOf(SchemaManager.getEnabledSchemas(ctx)) }
    var current by remember { mutableStateOf(SettingsPreferences.getCurrentSchema(ctx)) }
    var status by remember { mutableStateOf("") }

    SettingsPage(tr(R.string.s_shurufangan), onBack) {
        SettingsSection(tr(R.string.s_xuanzeshurufangan)) {
            schemas.forEach { schema ->
                val select = { current = schema.id; SettingsPreferences.setCurrentSchema(ctx, schema.id) }
                Row(Modifier.fillMaxWidth().clickable(onClick = select).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(schema.id in enabled, onCheckedChange = { on ->
                        // At least one schema stays enabled.
                        enabled = if (on) enabled + schema.id else (enabled - schema.id).ifEmpty { enabled }
                        SchemaManager.setEnabledSchemas(ctx, enabled)
                    })
                    Column(Modifier.weight(1f)) {
                        Text(schema.name)
                        Text(schema.id, style = MaterialTheme.typography.bodySmall)
                    }
                    RadioButton(schema.id == current, onClick = select)
                }
            }
        }
        Text(tr(R.string.s_tianjiashurufanganhou_xuyaodia_7ee14), style = MaterialTheme.typography.bodySmall)
        Button(enabled = status != tr(R.string.s_bushuzhong), onClick = {
            status = tr(R.string.s_bushuzhong)
            scope.launch {
                val ok = withContext(Dispatchers.IO) {
                    enabled.forEach { SchemaController(ctx).applyPageSizeSetting(it) }
                    engine.deploy()
                }
                status = tr(if (ok) R.string.s_bushuchenggong else R.string.s_bushushibai)
            }
        }) { Text(tr(R.string.s_bushufangan)) }
        if (status.isNotEmpty()) Text(status)
        SettingsSection(tr(R.string.s_qitafangan)) {
            SettingsNavItem(tr(R.string.s_fanganshichang), tr(R.string.s_xiazaishurufangan_moxing_chajian), onNavigateToMarket)
            SettingsNavItem(tr(R.string.s_daorufangan), tr(R.string.s_chakanyixiazaihuodaorudefanganbao), onNavigateToImported)
            SettingsNavItem(tr(R.string.s_fangancibiao), null, onNavigateToDictBrowser)
            SettingsNavItem(tr(R.string.s_wenjianguanliqi), null, onNavigateToRimeFileBrowser)
            SchemaImportActions()
        }
    }
}
