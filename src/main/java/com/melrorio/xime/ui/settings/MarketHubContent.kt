/*
 * Builds the extension market screens: a tabbed hub whose four tabs each show one catalogue, plus
 * shared pieces that other settings screens reuse (page frame, loading and error states, list
 * header, toasts and conflict dialog). The scheme tab takes its state from SchemaMarketViewModel.
 * The model, layout and plugin tabs fetch their catalogues straight from MarketClient through
 * produceState, which yields null while loading and then a Result. CatalogState turns that
 * null-or-Result into a spinner, an error text or the list. Row taps only pass an id up to the
 * navigation callbacks given to MarketHubContent.
 */
package com.melrorio.xime.ui.settings

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.settings.FileConflictInfo
import com.melrorio.xime.settings.MarketClient
import com.melrorio.xime.settings.MarketIndex
import com.melrorio.xime.settings.MarketLayout
import com.melrorio.xime.settings.MarketModel
import com.melrorio.xime.settings.MarketSchemeItem
import com.melrorio.xime.settings.PluginsFetch
import com.melrorio.xime.viewmodel.SchemaMarketViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.KSerializer

/** The extension store: schemes, models, plugins and layouts from the market, with the way to the local ones. */
@Composable
fun MarketHubContent(
    onBack: () -> Unit,
    onNavigateToSchemeDetail: (String) -> Unit,
    onNavigateToModelDetail: (String) -> Unit,
    onNavigateToPluginDetail: (String) -> Unit,
    onNavigateToLayoutDetail: (String) -> Unit,
    onNavigateToLocalSchemes: () -> Unit,
    onNavigateToLocalModels: () -> Unit,
    initialTab: Int = 0,
) {
    // rememberSaveable keeps the selected tab across recreation, and initialTab is read only when
    // no saved value exists.
    var tab by rememberSaveable { mutableIntStateOf(initialTab) }
    MarketPage(tr(R.string.s_kuozhanshangdian), onBack, actions = {
        if (tab <= 1) {
            // The local-management button appears only for tab 0 and tab 1, and it opens the local
            // screen that matches the tab: schemes for 0, models for 1.
            TextButton(onClick = if (tab == 0) onNavigateToLocalSchemes else onNavigateToLocalModels) { Text(tr(R.string.s_bendiguanli)) }
        }
    }) {
        TabRow(selectedTabIndex = tab) {
            // The order of this list must match the when below: index 0 schemes, 1 models, 2
            // plugins, 3 layouts.
            listOf(R.string.s_fangan, R.string.s_moxing, R.string.s_chajian, R.string.s_buju).forEachIndexed { i, title ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(tr(title)) })
            }
        }
        // Any index other than 0, 1 or 2, including an out-of-range initialTab, falls through to
        // the layout list.
        when (tab) {
            0 -> SchemeMarketList(onNavigateToSchemeDetail)
            1 -> ModelMarketList(onNavigateToModelDetail)
            2 -> PluginMarketList(onNavigateToPluginDetail)
            else -> LayoutMarketList(onNavigateToLayoutDetail)
        }
    }
}

@Composable
private fun SchemeMarketList(onNavigateToDetail: (String) -> Unit) {
    // viewModel() returns the instance held by the enclosing ViewModelStoreOwner, so switching
    // tabs away and back reuses the same view model.
    val viewModel: SchemaMarketViewModel = viewModel()
    // The State object itself is kept because it is handed to each row's trailing content, as well
    // as being unwrapped on the next line.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    val state = uiState.value
    MarketMessages(viewModel.messages)
    // The checks run in order: loading wins over an error, and an error wins over an empty list,
    // so the empty message only shows after a load that ended without error.
    when {
        state.loading -> Loading(tr(R.string.s_zhengzaijiazaifanganshichang))
        state.error != null -> LoadError(state.error)
        state.items.isEmpty() -> Text(tr(R.string.s_meiyoupipeidefangan), Modifier.padding(16.dp))
        else -> {
            CatalogHeader(tr(R.string.s_gong_gefangan, state.items.size, state.source), state.updatedAt)
            // Widened to List<Any?> for the key and content-type helpers. Each row casts its entry
            // back to MarketSchemeItem, so the list must hold only that type.
            val items: List<Any?> = state.items
            LazyColumn {
                items(
                    items.size,
                    key = SchemesMarketItemKey({ (it as MarketSchemeItem).scheme.id }, items),
                    contentType = SchemesMarketItemContentType(SchemesMarketNullContentType, items),
                ) { index ->
                    val item = items[index] as MarketSchemeItem
                    ListItem(
                        headlineContent = { Text(item.scheme.name) },
                        supportingContent = { Text(item.scheme.description, maxLines = 2) },
                        trailingContent = { SchemeTrailingButtonContent(item, viewModel, uiState)() },
                        modifier = Modifier.clickable(onClick = NavigateToDetailAction(onNavigateToDetail, item)),
                    )
                }
            }
        }
    }
    // This sits outside the when, so a pending conflict shows over any list state, and closing the
    // dialog goes through the view model's dismissConflict.
    state.conflict?.let { (scheme, conflicts) -> ConflictDialog(scheme.name, conflicts, viewModel::dismissConflict) }
}

@Composable
private fun ModelMarketList(onNavigateToDetail: (String) -> Unit) {
    // The delegate unwraps the State, and the catalogue stays null until the fetch finishes.
    val catalog by rememberCatalog(MarketClient.MODELS, MarketModel.serializer())
    CatalogState(catalog, tr(R.string.s_zhengzaijiazaimoxingshichang)) { index ->
        if (index.items.isEmpty()) return@CatalogState Text(tr(R.string.s_zanwumoxing), Modifier.padding(16.dp))
        // Models pass null as the update time, so the header text is used as is and no closing
        // bracket is added.
        CatalogHeader(tr(R.string.s_gong_gemoxing_moxingweibenditu_a2f7f, index.items.size), null)
        LazyColumn {
            items(index.items, key = { it.id }) { model ->
                val size = model.versions.firstOrNull()?.let { tr(R.string.s_yue, it.size) }.orEmpty()
                MarketRow(model.name, model.description, size, { onNavigateToDetail(model.id) }, modelCategoryLabel(model.category))
            }
        }
    }
}

@Composable
private fun PluginMarketList(onNavigateToDetail: (String) -> Unit) {
    // Fetched when this tab enters composition; leaving the tab and coming back starts a new
    // fetch.
    val fetch by rememberPlugins()
    CatalogState(fetch, tr(R.string.s_zhengzaijiazaichajianshichang)) { f ->
        if (f.plugins.isEmpty()) return@CatalogState Text(tr(R.string.s_zanwuchajian), Modifier.padding(16.dp))
        // Plugin fetches carry their own source and update time, so the header shows both.
        CatalogHeader(tr(R.string.s_gong_gechajian, f.plugins.size, f.source), f.updatedAt)
        LazyColumn {
            items(f.plugins, key = { it.id }) { MarketRow(it.name, it.description, it.version, { onNavigateToDetail(it.id) }) }
        }
    }
}

@Composable
private fun LayoutMarketList(onNavigateToDetail: (String) -> Unit) {
    val catalog by rememberCatalog(MarketClient.LAYOUTS, MarketLayout.serializer())
    CatalogState(catalog, tr(R.string.s_zhengzaijiazaizhutiyubuju)) { index ->
        if (index.items.isEmpty()) return@CatalogState Text(tr(R.string.s_zanwuneirong), Modifier.padding(16.dp))
        // Layouts get no header line, only the rows.
        LazyColumn {
            items(index.items, key = { it.id }) { MarketRow(it.name, it.description, it.version, { onNavigateToDetail(it.id) }) }
        }
    }
}

@Composable
private fun MarketRow(name: String, description: String, trailing: String, onClick: () -> Unit, overline: String? = null) {
    // A null overline leaves the slot unset rather than filling it with an empty Text.
    ListItem(
        headlineContent = { Text(name) },
        overlineContent = overline?.let { { Text(it) } },
        supportingContent = { Text(description, maxLines = 2) },
        trailingContent = { Text(trailing) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/**
 * Maps the catalogue's category string to a label, so "asr" gives the third label and any value
 * other than the three listed gets the last one.
 */
internal fun modelCategoryLabel(category: String) = tr(
    when (category) {
        "prediction" -> R.string.s_lianxiang
        "handwriting" -> R.string.s_shouxie
        "asr" -> R.string.s_yuyinzhuanwenben
        else -> R.string.s_qita
    },
)

/** A market page: a top bar with back and [actions], then [content]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MarketPage(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The Scaffold's inner padding is applied to the column so the content starts below the top
    // bar.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr(R.string.s_fanhui)) } },
            actions = actions,
        )
    }) { padding -> Column(Modifier.padding(padding).fillMaxSize(), content = content) }
}

/** The catalogue of [kind], fetched once; null while it loads. */
@Composable
internal fun <T> rememberCatalog(kind: String, item: KSerializer<T>): State<Result<MarketIndex<T>>?> {
    val context = LocalContext.current
    // Keyed on kind, so a different kind restarts the fetch. runCatching turns a thrown exception
    // into a failed Result instead of letting it escape the composition.
    return produceState<Result<MarketIndex<T>>?>(null, kind) { value = runCatching { MarketClient.fetch(context, kind, item) } }
}

@Composable
internal fun rememberPlugins(): State<Result<PluginsFetch>?> {
    val context = LocalContext.current
    // There is no key besides the composition itself, so the plugin list is fetched once each time
    // this enters composition.
    return produceState<Result<PluginsFetch>?>(null) { value = runCatching { MarketClient.fetchPlugins(context) } }
}

/** Loading, the load's error, or [content] with what was loaded. */
@Composable
internal fun <T> CatalogState(result: Result<T>?, loadingText: String, content: @Composable ColumnScope.(T) -> Unit) {
    Column {
        when {
            // null means the fetch has not finished. A failure passes on its message, which may
            // itself be null.
            result == null -> Loading(loadingText)
            result.isFailure -> LoadError(result.exceptionOrNull()?.message)
            else -> content(result.getOrThrow())
        }
    }
}

@Composable
internal fun Loading(text: String) {
    // The spinner and its text are centred in all the space the parent gives.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            CircularProgressIndicator()
            Text(text)
        }
    }
}

@Composable
internal fun LoadError(message: String?) {
    // A null message leaves only the heading followed by an empty line.
    Text(tr(R.string.s_jiazaishibai) + "\n" + message.orEmpty(), Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
}

/** The line over a list: "N items (source", with the update time when there is one, and ")". */
@Composable
private fun CatalogHeader(countAndSource: String, updatedAt: String?) {
    // There are three cases. A null updatedAt returns countAndSource unchanged. A blank one adds
    // only the full-width closing bracket. Any other value appends the update string built from
    // it, then the bracket; for example, "v2" gives countAndSource, then the update text for "v2",
    // then the bracket.
    val text = if (updatedAt == null) countAndSource else countAndSource + (if (updatedAt.isBlank()) "" else tr(R.string.s_gengxinyu, updatedAt)) + "）"
    Text(text, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.bodySmall)
}

/** A label and its value, when there is one. */
@Composable
internal fun InfoRow(label: String, value: String) {
    // A blank value, including one that is only whitespace, hides the whole row.
    if (value.isNotBlank()) ListItem(overlineContent = { Text(label) }, headlineContent = { Text(value) })
}

/** Shows a view model's one-off messages as toasts. */
@Composable
internal fun MarketMessages(messages: Flow<String>) {
    val context = LocalContext.current
    // Keyed on the flow, so collection restarts only for a different flow, and it stops when this
    // leaves composition.
    LaunchedEffect(messages) { messages.collect { toast(context, it) } }
}

/** A short toast, shown from the main thread whichever thread asks. */
internal fun toast(context: Context, text: String) {
    // Posting to the main looper lets callers on background threads show a toast, which needs a
    // thread with a Looper.
    Handler(Looper.getMainLooper()).post { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
}

/** The files an install or import stopped on, and who holds them; [confirm] offers a way on. */
@Composable
internal fun ConflictDialog(
    name: String,
    conflicts: List<FileConflictInfo>,
    onDismiss: () -> Unit,
    confirm: (@Composable () -> Unit)? = null,
) {
    // Each conflict is listed as "• fileName (holder, holder)". Without confirm, the only button
    // dismisses. With confirm, that composable takes the confirm slot and a second button
    // dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr(R.string.s_wenjianchongtu)) },
        text = {
            Text(
                tr(R.string.s_yuyianzhuangfangandeyixiawenji_2c980, name) + "\n" +
                    conflicts.joinToString("\n") { "• ${it.fileName} (${it.claimedBy.joinToString()})" } + "\n" +
                    tr(R.string.s_kedao_bendifangan_xiezaichongt_da44f),
            )
        },
        confirmButton = confirm ?: { TextButton(onClick = onDismiss) { Text(tr(R.string.s_zhidaole)) } },
        dismissButton = if (confirm == null) null else ({ TextButton(onClick = onDismiss) { Text(tr(R.string.s_quxiao)) } }),
    )
}
