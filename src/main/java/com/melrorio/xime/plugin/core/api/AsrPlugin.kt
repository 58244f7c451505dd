package com.melrorio.xime.plugin.core.api

import android.content.Context
import com.melrorio.xime.plugin.core.runtime.installer.SpeechCapabilitiesConfig
import com.melrorio.xime.speech.AsrBackend

/** A speech plugin: what it can do, whether its settings are filled in, and a backend for voice input. */
interface AsrPlugin : IPluginEntryClass {
    fun getCapabilities(): SpeechCapabilitiesConfig
    fun isConfigured(): Boolean
    fun createBackend(context: Context): AsrPluginBackend
}

/** The voice backend a speech plugin makes. */
interface AsrPluginBackend : AsrBackend
