/*
 * Turns capture events into user-facing actions. A share event opens a chooser for a zip at the
 * event's URI. Save and error events show a snackbar with the path or the message.
 */
package com.melrorio.xime.ui.settings

import android.content.ClipData
import android.content.Context
import android.content.Intent

import androidx.compose.material3.SnackbarHostState

import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr

import kotlinx.coroutines.flow.FlowCollector

class HandwritingCaptureEventCollector(
    private val context: Context,
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<CaptureEvent> {
    override suspend fun emit(value: CaptureEvent) {
        when (value) {
            is CaptureEvent.Share -> {
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/zip"
                    putExtra(Intent.EXTRA_SUBJECT, value.subject)
                    putExtra(Intent.EXTRA_STREAM, value.uri)
                    // The read-grant flag together with the ClipData entry lets the receiving app
                    // open the URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    clipData = ClipData.newRawUri(null, value.uri)
                }
                context.startActivity(
                    Intent.createChooser(shareIntent, tr(R.string.s_fenxiangcaijishuju))
                )
            }
            is CaptureEvent.Saved -> {
                // showSnackbar suspends until the snackbar is dismissed or acted on, so handling
                // of the next event waits until then.
                snackbarHostState.showSnackbar(tr(R.string.s_yibaocundao, value.path))
            }
            is CaptureEvent.Error -> {
                snackbarHostState.showSnackbar(value.message)
            }
        }
    }
}
