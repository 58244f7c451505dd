/*
 * Suspends while AsrBackendFactory warms up the speech backend for context.
 */
package com.melrorio.xime.ui.settings

import android.content.Context
import com.melrorio.xime.speech.AsrBackendFactory

suspend fun warmupAsrBackend(context: Context) {
    AsrBackendFactory.warmup(context)
}
