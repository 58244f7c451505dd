/*
 * Holds one file or folder entry with its name, size and modification time.
 */
package com.melrorio.xime.ui.settings

import java.io.File

data class FileEntry(
    val file: File,
    val isDirectory: Boolean,
    val name: String,
    val size: Long,
    val lastModified: Long
)
