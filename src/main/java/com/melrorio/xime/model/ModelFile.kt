package com.melrorio.xime.model

import kotlinx.serialization.Serializable

/** One file of a model version, saved under its [name] in the model's folder. */
@Serializable
data class ModelFile(val name: String, val url: String = "", val sha256: String = "", val sizeBytes: Long = 0)
