package com.melrorio.xime.service

/**
 * Logs when the effective keyboard height is smaller than the requested height.
 */
internal fun logKeyboardGeometry(
    effectiveKeyboardHeightDp: Int,
    requestedKeyboardHeightDp: Int,
    hostAvailableDp: Int
) {
    // Logs only when the host shrank the keyboard, e.g. 300dp requested to 260dp.
    if (effectiveKeyboardHeightDp < requestedKeyboardHeightDp) {
        android.util.Log.i(
            "XimeImeGeometry",
            "host=${hostAvailableDp}dp requested=${requestedKeyboardHeightDp}dp -> ${effectiveKeyboardHeightDp}dp"
        )
    }
}
