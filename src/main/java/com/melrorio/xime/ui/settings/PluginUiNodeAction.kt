/*
 * Runs a plugin action on the IO dispatcher, clears the caller's busy flag, and reports the
 * outcome in a toast. A thrown error becomes a translated failure message with the exception's
 * message, or its class name if there is none. A string returned by the action is shown as an
 * error. A null or blank result counts as success.
 */
package com.melrorio.xime.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.plugin.core.config.IPluginConfigurable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runUiNodeEditorAction(
    context: Context,
    configurable: IPluginConfigurable,
    action: String,
    buttonBusy: MutableState<Boolean>,
) {
    val outcome =
        withContext(Dispatchers.IO) {
            runCatching { configurable.onAction(action) }
        }
    // The flag is cleared on both success and failure, before any toast is shown.
    buttonBusy.value = false
    val error =
        outcome.fold(
            onSuccess = { it },
            onFailure = {
                tr(
                    R.string.s_zhixingshibai,
                    it.message ?: it.javaClass.simpleName,
                )
            },
        )
    if (error.isNullOrBlank()) {
        Toast.makeText(context, tr(R.string.s_chenggong), Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, error, Toast.LENGTH_LONG).show()
    }
}
