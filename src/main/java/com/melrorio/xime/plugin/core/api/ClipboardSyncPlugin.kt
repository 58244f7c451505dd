package com.melrorio.xime.plugin.core.api

/** Carries clipboard text between this device and others. */
interface ClipboardSyncPlugin : IPluginEntryClass {
    suspend fun push(text: String)
    /** The texts that came from other devices since the last pull. */
    suspend fun pull(): List<String>
}
