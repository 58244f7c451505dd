package com.melrorio.xime.settings

/** A file-level sha256 conflict: an existing file and a new one share a name
 *  but may carry different content. */
data class FileConflictInfo(
    val fileName: String,
    val existingSha256: String,
    val newSha256: String,
    val claimedBy: List<String>,
) {
    /** True when the sha256s truly differ. */
    fun isRealConflict(): Boolean = existingSha256 != newSha256
}
