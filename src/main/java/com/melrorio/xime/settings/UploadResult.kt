/*
 * Holds one file's upload outcome: its name, a success flag, and optional error text that defaults
 * to null.
 */
package com.melrorio.xime.settings

data class UploadResult(
    val fileName: String,
    val success: Boolean,
    val error: String? = null
)
