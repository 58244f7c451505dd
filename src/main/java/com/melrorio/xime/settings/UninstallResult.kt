/*
 * Holds an uninstall outcome: a success flag, a deleted-file count defaulting to zero, whether a
 * manifest existed, and a message.
 */
package com.melrorio.xime.settings

data class UninstallResult(
    val success: Boolean,
    val deletedFiles: Int = 0,
    val manifestExisted: Boolean = true,
    val message: String = ""
)
