package com.melrorio.xime.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.melrorio.xime.i18n.appResources
import com.melrorio.xime.ui.theme.XimeTheme
import com.melrorio.xime.util.FileLogger

/** The settings app: [SettingsScreen], opened on the route and plugin page its intent names. */
class SettingsActivity : ComponentActivity() {
    companion object {
        const val EXTRA_ROUTE = "route"
        const val EXTRA_PLUGIN_ID = "plugin_id"

        fun open(context: Context, route: String? = null, pluginId: String? = null) {
            context.startActivity(
                Intent(context, SettingsActivity::class.java)
                    .putExtra(EXTRA_ROUTE, route)
                    .putExtra(EXTRA_PLUGIN_ID, pluginId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appResources = resources
        FileLogger.init(this)
        setContent {
            XimeTheme {
                SettingsScreen(
                    initialRoute = intent.getStringExtra(EXTRA_ROUTE),
                    initialPluginId = intent.getStringExtra(EXTRA_PLUGIN_ID),
                )
            }
        }
    }
}
