package com.melrorio.xime.pet

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.melrorio.xime.ui.theme.XimeTheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PetSettingsActivity : ComponentActivity() {

    private var preview: PetView? by mutableStateOf(null)
    private var previewJob: Job? = null

    companion object {
        fun open(context: Context) {
            context.startActivity(
                Intent(context, PetSettingsActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            XimeTheme {
                PetSettingsScreen(
                    preview = preview,
                    onPreview = ::loadPreview,
                    onBack = ::finish,
                )
            }
        }
    }

    fun loadPreview(pack: PetPack) {
        // Only the newest request may set the preview; a stale load is cancelled first.
        previewJob?.cancel()
        previewJob = lifecycleScope.launch {
            // Sprites not yet handed to a view; closed if loading does not complete.
            var sprites: PetSprites? = null
            try {
                val prefs = PetRepository.prefs(this@PetSettingsActivity)
                val character = prefs.getString("character", null)
                val accessory = prefs.getString("accessory", null)
                val emotes = prefs.getStringSet("emotes", emptySet())?.toSet() ?: emptySet()

                val loaded = withContext(Dispatchers.IO) {
                    // Sprites are recorded while still on the IO thread, so if cancellation lands
                    // before this coroutine resumes, the finally block closes them.
                    PetSprites.loadCancellable(pack, character, accessory, emotes).also { sprites = it }
                }
                releasePreview()
                preview = PetView(this@PetSettingsActivity, loaded)
                // The PetView now owns the sprites; clearing the local keeps finally from closing
                // them.
                sprites = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any load failure leaves no preview rather than the previous pack's.
                releasePreview()
            } finally {
                sprites?.close()
            }
        }
    }

    private fun releasePreview() {
        preview?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.sprites.close()
        }
        preview = null
    }

    override fun onDestroy() {
        // Cancelling first stops a pending load from setting a preview after release.
        previewJob?.cancel()
        releasePreview()
        super.onDestroy()
    }
}

/*
 * Builds the settings screen for the floating pet, with every setting kept in the shared
 * preferences from PetRepository. The UI never caches preference values: a listener bumps
 * preferenceVersion, and each read is written through it so that any preference change recomposes
 * with fresh values. The bundled pack loads once on the IO dispatcher, and an imported ZIP can
 * replace it later. Whenever the pack or a saved selection changes, the pack is handed to
 * onPreview, and the caller-owned PetView is shown in a FrameLayout. Choice dialogs and toggles
 * write straight to preferences, and that write is what updates the screen.
 */

/**
 * The caller owns the preview view and decides what onPreview does with a pack, so this screen
 * only re-sends the pack and embeds whatever view it is given.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PetSettingsScreen(preview: PetView?, onPreview: (PetPack) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val prefs = remember { PetRepository.prefs(context) }
    // This counter carries no meaning of its own; it changes so that reads wrapped in it become
    // state-dependent and recompose.
    var preferenceVersion by remember { mutableIntStateOf(0) }
    // Overlay permission is granted in system settings outside the app, so this value is read
    // again on every ON_RESUME.
    var overlayAllowed by remember { mutableStateOf(Settings.canDrawOverlays(context)) }
    var pack by remember { mutableStateOf<PetPack?>(null) }
    var status by remember { mutableStateOf("正在准备内置全图鉴…") }
    // Names the open dialog ("character", "accessory" or "emotes"); null means no dialog is shown.
    var choice by remember { mutableStateOf<String?>(null) }
    var testText by remember { mutableStateOf("") }

    // Keyed on prefs and lifecycleOwner, so a change to either removes the old listener and
    // observer before registering new ones; PrefsListenerDisposable undoes both registrations.
    DisposableEffect(prefs, lifecycleOwner) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            preferenceVersion += 1
        }
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                overlayAllowed = Settings.canDrawOverlays(context)
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        PrefsListenerDisposable(prefs, listener, lifecycleOwner, lifecycleObserver)
    }

    // Keyed on Unit, so this runs once per entry into composition. runCatching sits inside
    // withContext, so an exception becomes a Result rather than cancelling the effect. A null pack
    // means the build holds no pet assets.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { runCatching { PetRepository.ensure(context) } }
            .onSuccess {
                pack = it
                status = if (it == null) "构建中未包含桌宠素材" else "全图鉴已就绪"
            }
            .onFailure { status = "素材准备失败：${it.message}" }
    }
    // Reading preferenceVersion re-runs these reads whenever the preferences change.
    val savedCharacter = preferenceVersion.let { prefs.getString("character", null) }
    val savedAccessory = preferenceVersion.let { prefs.getString("accessory", null) }
    val savedEmotes = preferenceVersion.let { prefs.getStringSet("emotes", emptySet())?.toSet().orEmpty() }
    // Fires again when the pack is replaced (for example by an import) or any saved selection
    // changes, so the preview redraws with current choices; nothing happens while the pack is
    // null.
    LaunchedEffect(pack, savedCharacter, savedAccessory, savedEmotes) {
        pack?.let(onPreview)
    }
    // OpenDocument yields a null uri when the picker is cancelled, in which case nothing runs.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let {
            scope.launch {
                status = "正在校验导入素材…"
                // On success the new pack replaces the current one, which also triggers the
                // preview effect above; on failure the old pack stays.
                runCatching { withContext(Dispatchers.IO) { PetRepository.import(context, it) } }
                    .onSuccess { pack = it; status = "桌宠素材已导入：${it.root.name}" }
                    .onFailure { status = "导入失败：${it.message}" }
            }
        }
    }
    Scaffold(topBar = { TopAppBar(title = { Text("桌宠", fontWeight = FontWeight.SemiBold) }, navigationIcon = { IconButton(onBack) { Text("‹", Modifier.padding(horizontal = 10.dp), fontSize = 28.sp) } }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(status, style = MaterialTheme.typography.titleMedium)
            pack?.let { Text("${it.characters.size} 套外观 · ${it.accessories.size} 个头饰 · ${it.emotes.size} 个表情") }
            // Every toggle reads its value through preferenceVersion and writes only to
            // preferences; the switch position updates once the change listener fires.
            val isEnabled = preferenceVersion.let { prefs.getBoolean("enabled", false) }
            PetToggle("开启悬浮桌宠", isEnabled) { prefs.edit().putBoolean("enabled", it).apply() }
            Text(if (overlayAllowed) "已获得悬浮窗权限" else "需要允许显示在其他应用上层，才能在键盘外显示桌宠。")
            // The overlay-permission result is picked up by the ON_RESUME observer when the user
            // returns.
            OutlinedButton({ context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))) }) { Text("授予悬浮窗权限") }
            pack?.let { current ->
                Button({ choice = "character" }) {
                    // Falls back to the first character's name when no id is saved or the saved id
                    // is not in this pack.
                    Text("角色：${current.characters.firstOrNull { it.id == savedCharacter }?.name ?: current.characters.first().name}")
                }
                OutlinedButton({ choice = "accessory" }) {
                    // An empty saved id, or one this pack lacks, displays as no accessory.
                    Text("头饰：${current.accessories.firstOrNull { it.id == savedAccessory }?.name ?: "无"}")
                }
                OutlinedButton({ choice = "emotes" }) { Text("选择表情（${savedEmotes.size}/6）") }
                Text("打字时偶尔弹出 1–2 个所选表情；戳戳立即触发，可连续戳。未选择表情时不弹出。")
                // The update block runs on every recomposition, so the identity check stops the
                // same view being removed and re-added. A View can have only one parent, so it is
                // detached from any earlier host first.
                AndroidView(factory = { FrameLayout(it) }, modifier = Modifier.size(200.dp, 260.dp), update = { host ->
                    if (host.getChildAt(0) !== preview) {
                        host.removeAllViews()
                        preview?.let { (it.parent as? ViewGroup)?.removeView(it); host.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
                    }
                })
                OutlinedButton(onClick = { preview?.poke() }) { Text("戳一下") }
            }
            val isDrag = preferenceVersion.let { prefs.getBoolean("drag", false) }
            PetToggle("拖动桌宠", isDrag) { prefs.edit().putBoolean("drag", it).apply() }
            val isPassthrough = preferenceVersion.let { prefs.getBoolean("passthrough", false) }
            PetToggle("触摸穿透（开启后无法戳戳）", isPassthrough) { prefs.edit().putBoolean("passthrough", it).apply() }
            Text("桌宠大小")
            val sizeValue = preferenceVersion.let { prefs.getInt("size", 160) }
            // Each drag step writes to preferences, and the thumb moves only after the listener
            // bumps the version. toInt truncates, so 159.8 is stored as 159.
            Slider(value = sizeValue.toFloat(), onValueChange = { prefs.edit().putInt("size", it.toInt()).apply() }, valueRange = 100f..240f)
            // Removes both stored coordinates in one commit.
            TextButton({ prefs.edit().remove("x").remove("y").apply() }) { Text("重置桌宠位置") }
            // This text is only held in local state and is never saved.
            OutlinedTextField(value = testText, onValueChange = { testText = it }, label = { Text("打字后随机表情") }, modifier = Modifier.fillMaxWidth())
            HorizontalDivider()
            // Accepts both MIME types because a ZIP file may be reported as either one.
            OutlinedButton({ importer.launch(arrayOf("application/zip", "application/octet-stream")) }) { Text("导入完整图鉴 ZIP") }
            Text("全图鉴已内置，无需导入。桌宠在本地运行，不包含房间或联机；Xime 的在线功能保留。素材版权归原权利人所有。", style = MaterialTheme.typography.bodySmall)
        }
    }
    // Dialogs can open only after a pack exists. Every commit writes the preference and clears
    // choice, and the listener then refreshes the labels.
    pack?.let { current ->
        when (choice) {
            "character" -> PetChoiceDialog("character", current.characters.map { it.id to it.name }, setOf(savedCharacter ?: current.characters.first().id), { choice = null }) { ids -> prefs.edit().putString("character", ids.first()).apply(); choice = null }
            "accessory" -> PetChoiceDialog("accessory", listOf("" to "无头饰") + current.accessories.map { it.id to it.name }, setOf(savedAccessory ?: ""), { choice = null }) { ids -> prefs.edit().putString("accessory", ids.first()).apply(); choice = null }
            "emotes" -> PetChoiceDialog("emotes", current.emotes.map { it.id to it.name }, savedEmotes, { choice = null }) { ids -> prefs.edit().putStringSet("emotes", ids).apply(); choice = null }
        }
    }
}

/**
 * The whole row toggles on a click, and the Switch reports through the same onChange, so both
 * paths write the same way.
 */
@Composable
private fun PetToggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f)); Switch(checked, onChange)
    }
}

/**
 * The emotes key gives multi-select that commits on confirm; any other key gives single-select
 * that commits on the first tap.
 */
@Composable
private fun PetChoiceDialog(
    key: String,
    options: List<Pair<String, String>>,
    selected: Set<String>,
    onDismiss: () -> Unit,
    onSelected: (Set<String>) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    // The remember has no key, so this copy is taken once when the dialog opens and later changes
    // to selected are ignored.
    var chosen by remember { mutableStateOf(selected) }
    val max = 6
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (key == "emotes") TextButton({ onSelected(chosen) }) { Text("确定") }
        },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
        title = { Text(if (key == "emotes") "选择表情（最多 $max 个）" else "选择${if (key == "character") "角色" else "头饰"}") },
        text = {
        Column {
            OutlinedTextField(query, { query = it }, label = { Text("搜索") }, singleLine = true)
            // Case-insensitive substring match on the display name; an empty query keeps every
            // option.
            val filtered = options.filter { (_, name) -> name.contains(query, true) }
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                // Ids serve as LazyColumn keys, so the ids within one list must be unique.
                items(filtered, key = { it.first }) { (id, name) ->
                    val isDisabled = key == "emotes" && id !in chosen && chosen.size >= max
                    // The emotes dialog only edits chosen, which reaches preferences when confirm
                    // is pressed. The other dialogs commit immediately with a one-element set.
                    val onClick: () -> Unit = {
                        if (key == "emotes") {
                            chosen = if (id in chosen) chosen - id else chosen + id
                        } else onSelected(setOf(id))
                    }
                    Text(
                        name,
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !isDisabled, onClick = onClick)
                            .padding(12.dp),
                    )
                }
            }
            // The counter reads from chosen, so it shows pending picks before they are confirmed.
            if (key == "emotes") Text("已选 ${chosen.size}/$max")
        }
    },
    )
}
