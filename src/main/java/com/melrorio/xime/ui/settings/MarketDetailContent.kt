/*
 * Detail pages for the four kinds of market entry: input schemes, prediction models, plugins and
 * keyboard layouts. The scheme page renders SchemaMarketViewModel's state and sends version picks
 * and downloads back to it through small action classes. The other three pages fetch their catalog
 * and find the entry by id. They run downloads themselves in a coroutine scope tied to the page
 * and report the result with a toast. Trailing slots choose between a busy indicator, an installed
 * or applied label, and an action button.
 */
package com.melrorio.xime.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.melrorio.xime.R
import com.melrorio.xime.plugin.ExtensionManager
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.model.ModelStorage
import com.melrorio.xime.settings.MarketClient
import com.melrorio.xime.settings.MarketLayout
import com.melrorio.xime.settings.MarketModel
import com.melrorio.xime.settings.MarketScheme
import com.melrorio.xime.settings.MarketSchemeItem
import com.melrorio.xime.settings.SchemaManager
import com.melrorio.xime.settings.SchemeVersion
import com.melrorio.xime.viewmodel.SchemaMarketUiState
import com.melrorio.xime.viewmodel.SchemaMarketViewModel
import kotlinx.coroutines.launch
import java.io.File

/**
 * Everything on the scheme page comes from the view model's state, with the scheme looked up by
 * schemeId on each recomposition.
 */
@Composable
fun MarketSchemeDetailContent(schemeId: String, onBack: () -> Unit) {
    val viewModel: SchemaMarketViewModel = viewModel()
    // The State is kept as well as its value, because the trailing button content takes the State
    // itself.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    val state = uiState.value
    MarketMessages(viewModel.messages)
    MarketPage(tr(R.string.s_fanganxiangqing), onBack) {
        val item = state.items.firstOrNull { it.scheme.id == schemeId }
        when {
            // Loading wins even when the scheme is already listed. A scheme that is not found
            // shows the state's error, or a not-found text when there is none.
            state.loading -> Loading(tr(R.string.s_zhengzaijiazaifanganshichang))
            item == null -> LoadError(state.error ?: tr(R.string.s_weizhaodaogaifangan))
            else -> {
                val scheme = item.scheme
                // Typed as List<Any?> for the key and content-type helpers; the key lambda casts
                // each element back to SchemeVersion, so the list must hold only those.
                val versions: List<Any?> = scheme.versions
                // The version passed on as selected is the user's pick for this scheme, else the
                // installed one; with neither, it is null.
                val content = SchemeDetailItemContent(versions, state.selectedVersions[schemeId] ?: item.installedVersion, viewModel, scheme, item, state)
                LazyColumn {
                    // The first list item is the whole header: name, description, trailing button
                    // and info rows.
                    item {
                        ListItem(
                            headlineContent = { Text(scheme.name, style = MaterialTheme.typography.titleLarge) },
                            supportingContent = { Text(scheme.description) },
                            trailingContent = { SchemeTrailingButtonContent(item, viewModel, uiState)() },
                        )
                        InfoRow(tr(R.string.s_zuozhe), scheme.author)
                        InfoRow(tr(R.string.s_xukezheng), scheme.license)
                        InfoRow(tr(R.string.s_zhuye), scheme.homepage)
                        InfoRow(tr(R.string.s_app_banbenyaoqiu), scheme.minAppVersion)
                        // Dependencies are joined with commas, and none gives an empty value.
                        InfoRow(tr(R.string.s_yilai), scheme.dependencies.joinToString())
                        Text(tr(R.string.s_banbenlishi), Modifier.padding(16.dp), style = MaterialTheme.typography.titleSmall)
                        if (versions.isEmpty()) Text(tr(R.string.s_zanwubanbenxinxi), Modifier.padding(horizontal = 16.dp))
                    }
                    // One row per version, keyed by its version string; LazyColumn requires unique
                    // keys, so two versions with the same string would fail.
                    items(
                        versions.size,
                        key = SchemeDetailItemKey({ (it as SchemeVersion).version }, versions),
                        contentType = SchemeDetailItemContentType(SchemeDetailNullContentType, versions),
                    ) { index -> with(content) { invoke(index) } }
                }
            }
        }
    }
    // The conflict dialog is drawn outside the page whenever the state carries a conflict. That
    // value is destructured into the scheme and its conflicts, and dismissing goes back to the
    // view model.
    state.conflict?.let { (scheme, conflicts) -> ConflictDialog(scheme.name, conflicts, viewModel::dismissConflict) }
}

/** One version of a scheme: a card that selects it, with its [actions]. */
@Composable
fun SchemeVersionCard(version: SchemeVersion, isSelected: Boolean, onClick: () -> Unit, actions: @Composable () -> Unit) {
    // The whole card is clickable, and only the selected version gets the 2dp primary-colour
    // border.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        border = if (isSelected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(tr(R.string.s_banben_2, version.version), style = MaterialTheme.typography.titleSmall)
                // Date and changelog each show only when not blank.
                listOf(version.date, version.changelog).filter { it.isNotBlank() }.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            actions()
        }
    }
}

/**
 * A click handler as an object: invoking it records this version as the selected one for the
 * scheme in the view model.
 */
class SchemeCardAction(
    private val viewModel: SchemaMarketViewModel,
    private val scheme: MarketScheme,
    private val version: SchemeVersion,
) : () -> Unit {
    override fun invoke() = viewModel.selectVersion(scheme.id, version.version)
}

/**
 * Invoking it asks the view model to download this version of the item.
 */
class SchemeVersionDownloadAction(
    private val viewModel: SchemaMarketViewModel,
    private val item: MarketSchemeItem,
    private val version: SchemeVersion,
) : () -> Unit {
    override fun invoke() = viewModel.downloadVersion(item, version)
}

@Composable
fun SchemeVersionDownloadButton(item: MarketSchemeItem, uiState: SchemaMarketUiState, version: String, onDownload: () -> Unit) {
    // Progress is keyed by scheme id, not by version, so while any version of the scheme
    // downloads, every version row shows the spinner.
    val progress = uiState.progress[item.scheme.id]
    when {
        progress != null -> CircularProgressIndicator(progress = { progress }, Modifier.size(24.dp))
        item.installedVersion == version -> Text(tr(R.string.s_dangqian), color = MaterialTheme.colorScheme.primary)
        else -> TextButton(onClick = onDownload) { Text(tr(R.string.s_xiazai)) }
    }
}

/**
 * hasUpdate is checked before the installed version, so an installed scheme with an update shows
 * the update button rather than the installed label.
 */
@Composable
fun SchemeTrailingButton(item: MarketSchemeItem, uiState: SchemaMarketUiState, onDownload: () -> Unit, onUpdate: () -> Unit) {
    val progress = uiState.progress[item.scheme.id]
    when {
        progress != null -> CircularProgressIndicator(progress = { progress }, Modifier.size(24.dp))
        item.hasUpdate -> Button(onClick = onUpdate) { Text(tr(R.string.s_gengxin)) }
        item.installedVersion != null -> Text(tr(R.string.s_yianzhuang))
        else -> Button(onClick = onDownload) { Text(tr(R.string.s_huoqu)) }
    }
}

@Composable
fun MarketModelDetailContent(modelId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val catalog by rememberCatalog(MarketClient.MODELS, MarketModel.serializer())
    // Read from storage once, then reread after each download rather than assumed from the version
    // just fetched.
    var installed by remember { mutableStateOf(ModelStorage.installedVersion(context, modelId)) }
    // One progress value for the whole page: null when idle, set from 0f when a download starts.
    // While it is set, every row shows the spinner, so only one download can be started at a time.
    var progress by remember { mutableStateOf<Float?>(null) }
    MarketPage(tr(R.string.s_moxingxiangqing), onBack) {
        CatalogState(catalog, tr(R.string.s_zhengzaijiazaimoxingshichang)) { index ->
            val model = index.items.firstOrNull { it.id == modelId } ?: return@CatalogState LoadError(tr(R.string.s_weizhaodaogaimoxing))
            ListItem(
                headlineContent = { Text(model.name, style = MaterialTheme.typography.titleLarge) },
                overlineContent = { Text(modelCategoryLabel(model.category)) },
                supportingContent = { Text(model.description) },
            )
            Text(tr(R.string.s_shiyongbendimoxingshiyoudaijia_b08bc), Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
            if (model.versions.isEmpty()) Text(tr(R.string.s_moxingmeiyoukeyongbanben), Modifier.padding(16.dp))
            LazyColumn {
                items(model.versions, key = { it.version }) { v ->
                    ListItem(
                        headlineContent = { Text(tr(R.string.s_banben_2, v.version)) },
                        supportingContent = { Text(listOf(v.date, v.size, v.changelog).filter { it.isNotBlank() }.joinToString(" · ")) },
                        trailingContent = {
                            val p = progress
                            when {
                                p != null -> CircularProgressIndicator(progress = { p }, Modifier.size(24.dp))
                                installed == v.version -> Text(tr(R.string.s_dangqianbanben))
                                else -> TextButton(onClick = {
                                    progress = 0f
                                    scope.launch {
                                        // Runs in the page's scope, so leaving the page cancels
                                        // it. Afterwards, failed and unresolved entries are joined
                                        // for the message: failed [a] and unresolved [b] give "a,
                                        // b", and an empty union counts as success.
                                        val outcome = ModelStorage.download(context, modelId, v) { progress = it }
                                        val missing = outcome.failed + outcome.unresolved
                                        progress = null
                                        // Reread whatever the outcome, so a partial download shows
                                        // what storage now reports.
                                        installed = ModelStorage.installedVersion(context, modelId)
                                        val message = if (missing.isEmpty()) tr(R.string.s_yixiazai) else tr(R.string.s_xiazaishibai, missing.joinToString())
                                        toast(context, message)
                                    }
                                }) { Text(tr(if (installed == null) R.string.s_xiazai else R.string.s_zhongxinxiazai)) }
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * The three things a plugin version row can offer; pluginVersionAction picks one per row.
 */
enum class PluginVersionAction { Installed, Update, Download }

@Composable
fun PluginMarketDetailContent(pluginId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val fetch by rememberPlugins()
    // Set while any install runs; it disables every row's button, so installs do not overlap.
    var busy by remember { mutableStateOf(false) }
    // Collected as state, so the installed version below follows ExtensionManager after an
    // install.
    val installedList by ExtensionManager.installedPlugins.collectAsState()
    // Null when no plugin with this id is installed.
    val installedVersion = installedList.firstOrNull { it.id == pluginId }?.version
    MarketPage(tr(R.string.s_chajianxiangqing), onBack) {
        CatalogState(fetch, tr(R.string.s_zhengzaijiazaichajianshichang)) { f ->
            val plugin = f.plugins.firstOrNull { it.id == pluginId } ?: return@CatalogState LoadError(tr(R.string.s_weizhaodaogaichajian))
            ListItem(
                headlineContent = { Text(plugin.name, style = MaterialTheme.typography.titleLarge) },
                supportingContent = { Text(plugin.description) },
            )
            InfoRow(tr(R.string.s_leixing), plugin.category)
            InfoRow(tr(R.string.s_zuozhe), plugin.author)
            // Lists the tool's display and the speech input mode, whichever are present; neither
            // gives an empty value.
            InfoRow(tr(R.string.s_nengli), listOfNotNull(plugin.capabilities?.tool?.display, plugin.capabilities?.speech?.inputMode).joinToString())
            InfoRow(tr(R.string.s_wangluofangwen), plugin.network?.hosts.orEmpty().joinToString())
            Text(tr(R.string.s_banbenlishi), Modifier.padding(16.dp), style = MaterialTheme.typography.titleSmall)
            // Compared with the catalog's current version, not with each row's version.
            val hasUpdate = installedVersion != null && installedVersion != plugin.version
            LazyColumn {
                items(plugin.versions, key = { it.version }) { v ->
                    val action = pluginVersionAction(installedVersion, hasUpdate, plugin.version, v.version)
                    ListItem(
                        headlineContent = { Text(tr(R.string.s_banben_2, v.version)) },
                        supportingContent = { Text(v.changelog) },
                        trailingContent = {
                            if (action == PluginVersionAction.Installed) Text(tr(R.string.s_yianzhuang))
                            else TextButton(enabled = !busy, onClick = {
                                busy = true
                                scope.launch {
                                    // One cache file per plugin and version, e.g.
                                    // market-plugins/<id>-<version>.zip.
                                    val file = File(context.cacheDir, "market-plugins/${plugin.id}-${v.version}.zip")
                                    // The catalog's sha256 is passed to the download. A thrown
                                    // download gives the download-failed text with its message.
                                    // Otherwise the file is installed, and a null from
                                    // installPlugin gives the install-failed text, while a result
                                    // gives the success text with the plugin's name.
                                    val message = runCatching { MarketClient.download(v.download.url, file, v.download.sha256) }
                                        .fold({
                                            ExtensionManager.installPlugin(context, file)?.let { tr(R.string.s_chajian_anzhuangchenggong, it.name) }
                                                ?: tr(R.string.s_anzhuangshibai)
                                        }, { tr(R.string.s_xiazaishibai_4, it.message) })
                                    // Cleared after either outcome, which re-enables the buttons.
                                    busy = false
                                    toast(context, message)
                                }
                            }) { Text(tr(if (action == PluginVersionAction.Update) R.string.s_gengxin else R.string.s_xiazai)) }
                        },
                    )
                }
            }
        }
    }
}

@Composable
fun LayoutMarketDetailContent(layoutId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val catalog by rememberCatalog(MarketClient.LAYOUTS, MarketLayout.serializer())
    // The layout is downloaded to this file, and the same file is hashed to tell whether this
    // layout is applied.
    val custom = File(SchemaManager.getRimeDir(context), "xime.custom.yaml")
    // Hash of the file as it is now; a null hash never counts as applied.
    var appliedSha by remember { mutableStateOf(SchemaManager.fileSha256(custom)) }
    var confirm by remember { mutableStateOf(false) }
    var applying by remember { mutableStateOf(false) }
    // A plain MutableState rather than a delegate, because LayoutPreviewItemContent writes it from
    // each preview; an empty string means no preview is open.
    val previewUrl = remember { mutableStateOf("") }
    MarketPage(tr(R.string.s_buju), onBack) {
        CatalogState(catalog, tr(R.string.s_zhengzaijiazaizhutiyubuju)) { index ->
            val layout = index.items.firstOrNull { it.id == layoutId } ?: return@CatalogState LoadError(tr(R.string.s_zanwuneirong))
            ListItem(
                headlineContent = { Text(layout.name, style = MaterialTheme.typography.titleLarge) },
                supportingContent = { Text(layout.description) },
                trailingContent = {
                    when {
                        applying -> Text(tr(R.string.s_yingyongzhong))
                        // Applied means the file on disk hashes to this layout's catalog sha256,
                        // so an edited file or another layout brings the apply button back.
                        appliedSha != null && appliedSha == layout.download.sha256 -> Text(tr(R.string.s_yiyingyong))
                        else -> Button(onClick = { confirm = true }) { Text(tr(R.string.s_yingyongbuju)) }
                    }
                },
            )
            InfoRow(tr(R.string.s_zuozhe), layout.author)
            InfoRow(tr(R.string.s_dangqianbanben), layout.version)
            // Typed as List<Any?> for the content-type helper; LayoutPreviewItemContent casts each
            // element back to String.
            val previews: List<Any?> = layout.previews
            LazyRow(contentPadding = PaddingValues(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A new LayoutPreviewItemContent is built per item and invoked with the row's item
                // scope and index.
                items(previews.size, contentType = ItemContentTypeAt(NullItemContentType, previews)) { LayoutPreviewItemContent(previews, context, previewUrl)(this, it) }
            }
            // Confirming downloads straight over xime.custom.yaml. Success reports the same string
            // the candidate page-size item shows as its subtitle; failure reports the
            // download-failed text with the exception's message.
            if (confirm) SettingsConfirmDialog(tr(R.string.s_jiangfugaidangqiande_xime_cust_d2f7d, layout.name), onDismiss = { confirm = false }, onConfirm = {
                applying = true
                scope.launch {
                    val message = runCatching { MarketClient.download(layout.download.url, custom, layout.download.sha256) }
                        .fold({ tr(R.string.s_xiugaihouxudaofanganshezhizhon_603c8) }, { tr(R.string.s_xiazaishibai_4, it.message) })
                    // Rehashed whatever the outcome, so the applied label follows what is now on
                    // disk.
                    appliedSha = SchemaManager.fileSha256(custom)
                    applying = false
                    toast(context, message)
                }
            })
        }
    }
    // The enlarged preview shows while a URL is set; dismissing the dialog or tapping the image
    // clears it.
    if (previewUrl.value.isNotEmpty()) {
        Dialog(onDismissRequest = { previewUrl.value = "" }) {
            AsyncImage(model = previewUrl.value, contentDescription = null, modifier = Modifier.fillMaxWidth().clickable { previewUrl.value = "" })
        }
    }
}
