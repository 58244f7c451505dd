package com.melrorio.xime.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.plugin.ExtensionManager
import com.melrorio.xime.plugin.core.model.PluginCategory
import com.melrorio.xime.settings.SettingsPreferences
import com.melrorio.xime.speech.AsrBackendFactory
import com.melrorio.xime.speech.AsrSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** One speech service on the speech-to-text page: an installed speech plugin. */
data class AsrProvider(
    val id: String,
    val name: String,
    val description: String,
    val isAvailable: Boolean,
    val isReady: Boolean,
    val isSelected: Boolean,
    val capabilities: List<String>,
    val icon: ImageBitmap? = null,
)

/**
 * Speech to text: the local engine or an online speech plugin. The local one shows whether its model stays loaded
 * and its model (or the way to the model market); online lists the speech plugins, of which one is chosen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpeechToTextSettingsContent(
    onBack: () -> Unit,
    onNavigateToPluginSettings: (String) -> Unit,
    onNavigateToPlugins: () -> Unit,
    onNavigateToMarketModel: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    remember { ExtensionManager.init(context) }
    val installed by ExtensionManager.installedPlugins.collectAsState()
    val running by ExtensionManager.pluginEntries.collectAsState()
    var useLocal by remember { mutableStateOf(SettingsPreferences.isSttUseLocal(context)) }
    var keepLoaded by remember { mutableStateOf(SettingsPreferences.isAsrKeepEngineLoaded(context)) }
    val activeAsrPluginId = remember { mutableStateOf(SettingsPreferences.getSttOnlinePluginId(context).orEmpty()) }
    var providers by remember { mutableStateOf(emptyList<AsrProvider>()) }
    LaunchedEffect(installed, running, activeAsrPluginId.value) { providers = buildAsrProviders(context, activeAsrPluginId) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(tr(R.string.s_yuyinzhuanwenben)) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr(R.string.s_fanhui)) } },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            OfflineAsrSettingsSupport.EngineSelector(useLocal) {
                useLocal = it
                SettingsPreferences.setSttUseLocal(context, it)
            }
            if (useLocal) {
                SettingsSection(tr(R.string.s_lixianyuyinshibie)) {
                    SettingsToggleItem(
                        Icons.Filled.Memory, tr(R.string.s_baochiyinqingchangzhu), tr(R.string.s_yuyinjieshuhoumoxingbuzidongsh_2ea8d),
                        keepLoaded, { keep ->
                            keepLoaded = keep
                            SettingsPreferences.setAsrKeepEngineLoaded(context, keep)
                            scope.launch(Dispatchers.IO) { if (keep) warmupAsrBackend(context) else releaseAsrModel() }
                        },
                    )
                }
                OfflineAsrSettingsSupport.ModelSection(onNavigateToDownload = onNavigateToMarketModel)
                return@Column
            }
            SettingsSection(tr(R.string.s_xuanzeyuyinshibiefuwu)) {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    if (providers.isEmpty()) SettingsNavItem(tr(R.string.s_zaixian_asr_fuwu_xuanzhuangyuy_74a1a), tr(R.string.s_guanlichajian), onNavigateToPlugins)
                    providers.forEach { provider ->
                        AsrProviderRow(provider) {
                            scope.launch(Dispatchers.IO) {
                                selectAsrProvider(context, provider, provider.isReady, activeAsrPluginId, onNavigateToPluginSettings)
                            }
                        }
                    }
                }
            }
            Text(tr(R.string.s_zaixianyuyinshibiefuwushangzhi_1752c), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun AsrProviderRow(provider: AsrProvider, onSelect: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onSelect).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        PluginIconView(provider.icon, PluginCategory.ASR)
        Column(Modifier.weight(1f).padding(horizontal = 16.dp)) {
            Text(provider.name, style = MaterialTheme.typography.bodyLarge)
            Text(
                (listOf(provider.description) + provider.capabilities).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(
            tr(if (provider.isSelected) R.string.s_shiyongzhong else R.string.s_shiyong),
            color = if (provider.isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Local model or online plugin. */
@Composable
fun OfflineAsrEngineSelector(useLocal: Boolean, onUseLocalChange: (Boolean) -> Unit) {
    SettingsSection(tr(R.string.s_yuyinshibie)) {
        listOf(
            Triple(true, R.string.s_shiyongbendimoxing, R.string.s_lixianyunxing_wuxuwangluo),
            Triple(false, R.string.s_shiyongzaixianyuyinshibiechajian, R.string.s_zaixian_asr_xuyaowangluolianji_2e59f),
        ).forEach { (local, title, subtitle) ->
            Row(Modifier.fillMaxWidth().clickable { onUseLocalChange(local) }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = useLocal == local, onClick = { onUseLocalChange(local) })
                Column {
                    Text(tr(title), style = MaterialTheme.typography.bodyLarge)
                    Text(tr(subtitle), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/** The offline speech model: which one is used, or that none is installed; either way a tap opens the model market. */
@Composable
fun OfflineModelCard(onNavigateToDownload: () -> Unit) {
    val context = LocalContext.current
    SettingsSection(tr(R.string.s_lixianmoxing)) {
        if (AsrSupport.hasLocalModel(context)) {
            SettingsNavItem(
                tr(R.string.s_xuanzelixianyuyinmoxing),
                tr(R.string.s_shiyong_lixianshibie_wuwangluo_58a45, AsrBackendFactory.getLocalName(context)),
                onNavigateToDownload,
            )
        } else {
            SettingsNavItem(tr(R.string.s_shangweianzhuangmoxing), tr(R.string.s_shangweianzhuangmoxing_dianjiq_fd6b5), onNavigateToDownload)
        }
    }
}
