/*
 * Builds a Compose settings screen for clipboard data with four sections: image capture,
 * sensitive-content capture, an image size cap with storage usage, and clipboard sync. Each
 * setting is read from SettingsPreferences into remembered state when the screen enters
 * composition. The toggles write their new value back right away, while the slider saves only when
 * a drag ends. Image usage is counted on the IO dispatcher after the first composition, and a
 * placeholder label shows until it arrives. The sync section's subtitle comes from the sync toggle
 * and the plugin picked through ActivePluginSelection, and its row hands navigation to
 * onNavigateToClipboardSync.
 */
package com.melrorio.xime.ui.settings

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.twotone.DataUsage
import androidx.compose.material.icons.twotone.Image
import androidx.compose.material.icons.twotone.Lock
import androidx.compose.material.icons.twotone.Sync
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrorio.xime.R
import com.melrorio.xime.clipboard.ClipboardManager
import com.melrorio.xime.clipboard.ImageUsage
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.plugin.ActivePluginSelection
import com.melrorio.xime.plugin.ExtensionManager
import com.melrorio.xime.settings.SettingsPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The caller supplies both navigation lambdas; this composable only invokes them and keeps no
 * navigation state of its own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClipboardSettingsContent(onBack: () -> Unit, onNavigateToClipboardSync: () -> Unit) {
    // The context is used for every SettingsPreferences read and write, for the ClipboardManager
    // lookup and for formatting the byte count.
    val ctx = LocalContext.current
    // This is the app's com.melrorio.xime.clipboard.ClipboardManager, not the platform class;
    // remember keeps one instance across recompositions instead of calling getInstance on every
    // frame.
    val clipboardManager = remember { ClipboardManager.getInstance(ctx) }

    // remember has no keys here, so the preference is read once on entry; a change made elsewhere
    // while this screen stays composed is not reflected until it is recreated.
    var captureEnabled by remember { mutableStateOf(SettingsPreferences.isClipboardImageCaptureEnabled(ctx)) }
    var sensitiveCaptureEnabled by remember { mutableStateOf(SettingsPreferences.isClipboardSensitiveCaptureEnabled(ctx)) }
    // The preference is stored as an Int but Slider works in Float, so the value is widened here
    // and truncated back with toInt() for display and saving.
    var maxMb by remember { mutableFloatStateOf(SettingsPreferences.getClipboardImageMaxMb(ctx).toFloat()) }
    // syncOn is read once like the other flags, so a change made on the sync sub-page only appears
    // after this composable is recomposed from scratch.
    var syncOn by remember { mutableStateOf(SettingsPreferences.isClipboardSyncEnabled(ctx)) }
    // 当前使用的同步插件：按用户选择解析出的那一个，用于在卡片副标题里展示。
    val activeSyncPlugin = remember {
        // The stored plugin id and the ids of the currently enabled sync plugins are passed
        // together, so the choice is resolved against what is enabled now.
        val selectedId = ActivePluginSelection.resolve(
            SettingsPreferences.getClipboardSyncPluginId(ctx),
            ExtensionManager.getEnabledClipboardSyncPlugins(ctx).map { it.first }
        )
        // The lookup runs over all installed plugins; firstOrNull gives null when no installed
        // plugin has the resolved id, which the sync subtitle handles as its own case.
        ExtensionManager.getAllInstalledPlugins()
            .firstOrNull { it.id == selectedId }
    }

    // Image usage stats (file count + bytes), loaded async
    var usage by remember { mutableStateOf<ImageUsage?>(null) }
    // Keyed on Unit, the effect starts once per entry into composition and is cancelled if the
    // screen leaves before the count finishes.
    LaunchedEffect(Unit) {
        // The disk scan runs on Dispatchers.IO so it does not block the UI thread; assigning the
        // result to usage triggers a recomposition of the usage row.
        usage = withContext(Dispatchers.IO) { clipboardManager.imageUsage() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(tr(R.string.s_shujumanagement)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.surface
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp)
                .imePadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // ─────────────────────────────────────────────────────
            // Image capture
            // ─────────────────────────────────────────────────────
            SettingsSection(tr(R.string.s_tupianjilu)) {
                // The local state and the stored preference are updated together in the callback,
                // so the switch and the stored value stay in step.
                SettingsToggleItem(
                    icon = Icons.TwoTone.Image,
                    title = tr(R.string.s_shoujifuzhidetupian),
                    subtitle = tr(R.string.s_fuzhitupianshibaocundaojiantie_6d667),
                    checked = captureEnabled,
                    onCheckedChange = {
                        captureEnabled = it
                        SettingsPreferences.setClipboardImageCaptureEnabled(ctx, it)
                    }
                )
                // The explanatory note appears only while image capture is off.
                if (!captureEnabled) {
                    Text(
                        tr(R.string.s_yiguanbi_zhishoujiwenzi_fuzhit_8bf4d),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
                    )
                }
            }

            // ─────────────────────────────────────────────────────
            // Sensitive content (separate toggle)
            // ─────────────────────────────────────────────────────
            SettingsSection(tr(R.string.s_minganneirong)) {
                // Same pattern as the image toggle: flip the state, then persist it immediately.
                SettingsToggleItem(
                    icon = Icons.TwoTone.Lock,
                    title = tr(R.string.s_jilumimadengminganneirong),
                    subtitle = tr(R.string.s_morenbubaocunmimaguanliqibiaoj_9d5df),
                    checked = sensitiveCaptureEnabled,
                    onCheckedChange = {
                        sensitiveCaptureEnabled = it
                        SettingsPreferences.setClipboardSensitiveCaptureEnabled(ctx, it)
                    }
                )
                // Unlike the image note, this one appears only while the option is on.
                if (sensitiveCaptureEnabled) {
                    Text(
                        tr(R.string.s_yikaiqi_minganneironghuibaocun_3f987),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
                    )
                }
            }

            // ─────────────────────────────────────────────────────
            // Size limit
            // ─────────────────────────────────────────────────────
            SettingsSection(tr(R.string.s_tupianshangxian)) {
                // The padding sits on this inner Column rather than on the section so the divider
                // and usage row below can use their own insets.
                Column(
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 12.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            tr(R.string.s_danzhangzuidatiji),
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = FontWeight.Medium
                        )
                        Spacer(Modifier.width(8.dp))
                        // toInt() truncates, so a slider value of 7.6 would read as 7 MB; with
                        // whole-number stops this makes no difference.
                        Text(
                            "${maxMb.toInt()} MB",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    // steps = 18 gives 20 evenly spaced stops, the two ends included, across the
                    // preference range. A range of 1..20, for example, would give one stop per
                    // megabyte. onValueChange only moves local state, and the preference is
                    // written once in onValueChangeFinished, so dragging does not write storage on
                    // every frame.
                    Slider(
                        value = maxMb,
                        onValueChange = { maxMb = it },
                        valueRange = SettingsPreferences.CLIPBOARD_IMAGE_MAX_MB_RANGE.first.toFloat()..SettingsPreferences.CLIPBOARD_IMAGE_MAX_MB_RANGE.last.toFloat(),
                        steps = 18,
                        onValueChangeFinished = {
                            SettingsPreferences.setClipboardImageMaxMb(ctx, maxMb.toInt())
                        }
                    )
                    Text(
                        tr(R.string.s_chaoguoshangxiandetupianbuhuib_f2e2d),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The divider separates the editable cap from the read-only usage row inside the
                // same section.
                HorizontalDivider(
                    modifier = Modifier.padding(start = 56.dp),
                    thickness = 0.5.dp,
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                )
                // Image storage usage (read-only)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.TwoTone.DataUsage,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        tr(R.string.s_tupianzhanyong),
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(1f)
                    )
                    // usage is a delegated local var, so Kotlin cannot smart-cast it; copying it
                    // into a val allows the null check to narrow the type.
                    val u = usage
                    val label = if (u != null) {
                        // Formatter.formatFileSize turns the raw byte total into a short,
                        // locale-formatted size string with units.
                        val size = Formatter.formatFileSize(ctx, u.fileBytes)
                        // The file count and the formatted size are passed as format arguments to
                        // the localized string.
                        tr(R.string.s_zhang, u.count, size)
                    } else {
                        // This placeholder shows until the IO job in LaunchedEffect assigns usage.
                        tr(R.string.s_tongjizhong)
                    }
                    Text(
                        label,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // ─────────────────────────────────────────────────────
            // Sync entry (opens the sync sub-page)
            // ─────────────────────────────────────────────────────
            SettingsSection(tr(R.string.s_tongbu)) {
                // The branches are checked in order: sync off wins over everything, then a missing
                // plugin, and only then is the plugin's name shown.
                val subtitle = when {
                    !syncOn -> tr(R.string.s_tongguochajianyuyuanduanshebei_430fe)
                    activeSyncPlugin == null -> tr(R.string.s_yiqiyong_weixuanzetongbufuwu_d_e4fe4)
                    else -> {
                        // The safe calls make attach false when capabilities or clipboardSync is
                        // null, so a plugin that declares nothing is treated as text-only.
                        val attach = activeSyncPlugin.capabilities?.clipboardSync?.attachments == true
                        "已启用 · ${activeSyncPlugin.name}（${if (attach) tr(R.string.s_wenziyutupian) else tr(R.string.s_jinwenzi)}） · 点按进入服务与配置"
                    }
                }
                // The row gets both a toggle callback and an onClick. Flipping the switch only
                // updates and persists syncOn, while the click is forwarded to
                // onNavigateToClipboardSync.
                SettingsToggleItem(
                    icon = Icons.TwoTone.Sync,
                    title = tr(R.string.s_jiantiebantongbu),
                    subtitle = subtitle,
                    checked = syncOn,
                    onCheckedChange = {
                        syncOn = it
                        SettingsPreferences.setClipboardSyncEnabled(ctx, it)
                    },
                    onClick = onNavigateToClipboardSync,
                    showArrow = true
                )
            }

        }
    }
}
