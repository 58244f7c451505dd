/*
 * Serializable description of one model release; every field has a default, so decoding tolerates
 * missing keys.
 */
package com.melrorio.xime.model

import kotlinx.serialization.Serializable

@Serializable
data class ModelVersion(
    val version: String = "",
    val date: String = "",
    val changelog: String = "",
    val files: List<ModelFile> = emptyList(),
    val archiveUrl: String? = null,
    val size: String = "",
    val sha256: String = "",
)
