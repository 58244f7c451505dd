/*
 * Picks and renders the settings view for one plugin, chosen by id. PluginSettingsContent looks up
 * the loaded plugin and its installed-plugin record, then takes exactly one branch: a
 * missing-record notice, a not-loaded notice, a schema-driven config form, a loading message, a
 * hand-off to the plugin's own settings screen, or a no-config placeholder. Every branch except
 * the form is wrapped in PluginDetailFrame, which supplies the title bar and back button. The
 * schema checks run before the custom-settings check, so a configurable plugin never opens its own
 * screen while its schema is loading.
 */
package com.melrorio.xime.ui.settings

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.plugin.ExtensionManager
import com.melrorio.xime.plugin.core.api.EmojiPlugin
import com.melrorio.xime.plugin.core.config.IPluginConfigurable

/**
 * 插件设置内容：按插件提供的配置方式显示配置表单、自定义设置或提示
 */
@Composable
fun PluginSettingsContent(
    pluginId: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Both lookups are keyed on pluginId, so they rerun only when the id changes; a plugin loaded
    // while this screen is open is not picked up.
    val plugin = remember(pluginId) { ExtensionManager.getPluginById(pluginId) }
    val pluginInfo = remember(pluginId) {
        ExtensionManager.getAllInstalledPlugins().find { it.id == pluginId }
    }

    // With no install record there is no plugin name, so a fixed resource title is used.
    if (pluginInfo == null) {
        PluginDetailFrame(tr(R.string.s_chajianshezhi), onBack) {
            Text(tr(R.string.s_weizhanghensuokengongneng))
        }
        return
    }

    // The plugin is installed but getPluginById returned null, so the record's name is shown with
    // a not-loaded message.
    if (plugin == null) {
        PluginDetailFrame(pluginInfo.name, onBack) { Text(tr(R.string.s_chajianweijiazai)) }
        return
    }

    // A plugin that is not IPluginConfigurable is passed on as null.
    val configurable = plugin as? IPluginConfigurable
    val schemaState = rememberPluginSettingsSchema(configurable, pluginId)
    // hasSettings is consulted only for EmojiPlugin instances.
    val hasCustomSettings = plugin is EmojiPlugin && plugin.hasSettings()

    // A non-empty schema wins even when the plugin also has its own settings screen, and the form
    // draws its own frame.
    if (configurable != null && schemaState.schema.isNotEmpty()) {
        PluginConfigFormScreen(
            pluginId = pluginId,
            configurable = configurable,
            pluginName = pluginInfo.name,
            fields = schemaState.schema,
            onBack = onBack
        )
    } else if (!schemaState.loaded) {
        // Any plugin with an empty schema that is still loading waits here, even one that offers
        // custom settings.
        PluginDetailFrame(pluginInfo.name, onBack) { Text(tr(R.string.s_jiazhiz)) }
    } else if (hasCustomSettings) {
        PluginDetailFrame(pluginInfo.name, onBack) {
            // Keyed on Unit, this runs once while this branch stays composed. Both success and
            // failure call onBack, so the screen closes itself after the hand-off.
            LaunchedEffect(Unit) {
                try {
                    (plugin as EmojiPlugin).openSettings(context)
                    onBack()
                } catch (e: Exception) {
                    // e.message may be null and is passed through unchanged as the format
                    // argument.
                    Toast.makeText(context, tr(R.string.s_wufadakaichajianshezhi, e.message), Toast.LENGTH_LONG).show()
                    onBack()
                }
            }
        }
    } else {
        // Reached only when loading has finished, the schema is empty and there is no custom
        // settings screen.
        PluginDetailFrame(pluginInfo.name, onBack) {
            Text(tr(R.string.s_plugin_no_config_placeholder))
        }
    }
}

/**
 * Shared frame with a surface-coloured TopAppBar whose back icon calls onBack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PluginDetailFrame(
    title: String,
    onBack: () -> Unit,
    content: @Composable () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr(R.string.s_fanhui))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface
                )
            )
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            content()
        }
    }
}
