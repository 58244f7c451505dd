/*
 * Serializable download entry: a url plus an optional sha256 and two size forms; every field has a
 * default.
 */
package com.melrorio.xime.settings

import kotlinx.serialization.Serializable

@Serializable
data class DownloadItem(
    val url: String = "",
    val sha256: String? = null,
    val size: String? = null,
    val sizeBytes: Long? = null,
)
