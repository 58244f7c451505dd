/*
 * Two screens for what is stored on the device. The first lists local scheme packages and is
 * driven by SchemaLocalViewModel, whose items, messages, busy flag and pending conflict control
 * the list, its buttons and the dialog. The second lists local models, read straight from
 * ModelStorage and reloaded after each delete. Both reuse MarketPage, MarketMessages and
 * ConflictDialog from the market hub. Filtering happens only in the UI; installs that stop on file
 * conflicts come back as a pending state, which is resolved through the dialog.
 */
package com.melrorio.xime.ui.settings

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.model.ModelStorage
import com.melrorio.xime.viewmodel.SchemaLocalViewModel

/** The packages downloaded or imported, installed or not: install, uninstall, delete; [defaultFilter] picks the first list shown. */
@Composable
fun SchemaLocalContent(onBack: () -> Unit, defaultFilter: String = tr(R.string.s_quanbu)) {
    val viewModel: SchemaLocalViewModel = viewModel()
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    MarketMessages(viewModel.messages)
    // Filters are matched by their label text, so defaultFilter must equal one of these labels;
    // any other value selects no chip and shows every item.
    val filters = listOf(tr(R.string.s_quanbu), tr(R.string.s_yianzhuang), tr(R.string.s_yidaoru))
    var filter by rememberSaveable { mutableStateOf(defaultFilter) }
    // A non-null busy means an operation is running, and every action button below stays disabled
    // until it clears.
    val idle = state.busy == null
    MarketPage(tr(R.string.s_bendifangan), onBack, actions = {
        TextButton(onClick = viewModel::clean, enabled = idle) { Text(tr(R.string.s_qingli_2)) }
    }) {
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            filters.forEach { FilterChip(selected = filter == it, onClick = { filter = it }, label = { Text(it) }) }
        }
        // Index 1 keeps installed items, index 2 keeps imported ones, and any other value keeps
        // all.
        val shown = state.items.filter {
            when (filter) {
                filters[1] -> it.installed
                filters[2] -> it.isImport
                else -> true
            }
        }
        // The counts describe the filtered list: five shown with three installed gives 5, 3 and 2.
        Text(
            tr(R.string.s_gong_ge_yianzhuang_keanzhuang, shown.size, shown.count { it.installed }, shown.count { !it.installed }),
            Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        if (!idle) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The empty message is held back while loading, so it only appears once the items are
        // known.
        if (!state.loading && shown.isEmpty()) Text(tr(R.string.s_zanwubendifangan), Modifier.padding(16.dp))
        LazyColumn {
            // Rows are keyed by packageId. The supporting text leaves out a blank version and
            // shows the file count for installed packages, or the downloaded label for others.
            items(shown, key = { it.packageId }) { item ->
                ListItem(
                    headlineContent = { Text(item.displayName) },
                    supportingContent = {
                        Text(listOfNotNull(item.version?.ifBlank { null }?.let { tr(R.string.s_banben_2, it) },
                            if (item.installed) tr(R.string.s_gewenjian, item.fileCount) else tr(R.string.s_yixiazai)).joinToString(" · "))
                    },
                    trailingContent = {
                        Row {
                            if (item.installed) TextButton(onClick = { viewModel.uninstall(item) }, enabled = idle) { Text(tr(R.string.s_xiezai)) }
                            else TextButton(onClick = { viewModel.installPackage(item) }, enabled = idle) { Text(tr(R.string.s_anzhuang)) }
                            // Installed packages go through delete, and the others go through
                            // deleteDownloaded.
                            IconButton(onClick = { if (item.installed) viewModel.delete(item) else viewModel.deleteDownloaded(item) }, enabled = idle) {
                                Icon(Icons.Filled.Delete, tr(if (item.installed) R.string.s_shanchu else R.string.s_shanchuxiazaiwenjian))
                            }
                        }
                    },
                )
            }
        }
    }
    // The confirm button appears only when pending.others is not empty. Otherwise the dialog just
    // informs and dismisses.
    state.pending?.let { pending ->
        ConflictDialog(
            pending.item.displayName, pending.conflicts, viewModel::dismissPending,
            confirm = if (pending.others.isEmpty()) null else ({
                TextButton(onClick = { viewModel.confirmInstallWithUninstall(pending) }) { Text(tr(R.string.s_querenxiezaibinganzhuang)) }
            }),
        )
    }
}

/** The downloaded models: version, size, delete. */
@Composable
fun ModelLocalContent(onBack: () -> Unit) {
    val context = LocalContext.current
    // The model list is read on first composition and afterwards only reloaded after a delete
    // here.
    var models by remember { mutableStateOf(ModelStorage.localModels(context)) }
    // Holds the id waiting for confirmation; null means no dialog is shown.
    var deleting by remember { mutableStateOf<String?>(null) }
    MarketPage(tr(R.string.s_bendimoxing), onBack) {
        Text(tr(R.string.s_shiyongbendimoxingshiyoudaijia_feb93), Modifier.padding(16.dp), style = MaterialTheme.typography.bodySmall)
        Text(if (models.isEmpty()) tr(R.string.s_zanwubendimoxing) else tr(R.string.s_gong_gebendimoxing, models.size), Modifier.padding(horizontal = 16.dp))
        LazyColumn {
            items(models, key = { it }) { id ->
                val bytes = remember(id) { ModelStorage.getModelDir(context, id).walk().filter { it.isFile }.sumOf { it.length() } }
                // The version falls back to "-" when ModelStorage reports none.
                ListItem(
                    headlineContent = { Text(id) },
                    supportingContent = {
                        Text(tr(R.string.s_banben_3, ModelStorage.installedVersion(context, id) ?: "-") + " · " + Formatter.formatShortFileSize(context, bytes))
                    },
                    trailingContent = { IconButton(onClick = { deleting = id }) { Icon(Icons.Filled.Delete, tr(R.string.s_shanchumoxing)) } },
                )
            }
        }
    }
    // Confirming deletes the model's files and then reloads the list from storage, so the row
    // disappears.
    deleting?.let { id ->
        SettingsConfirmDialog(tr(R.string.s_quedingshanchu_moxingwenjianji_9b0ff, id), onDismiss = { deleting = null }, onConfirm = {
            ModelStorage.delete(context, id)
            models = ModelStorage.localModels(context)
        })
    }
}
