/*
 * Sealed outcomes of a capture: a saved file path, a shareable URI with subject, or an error
 * message.
 */
package com.melrorio.xime.ui.settings

import android.net.Uri

sealed class CaptureEvent {
    data class Saved(val path: String) : CaptureEvent()
    data class Share(val uri: Uri, val subject: String) : CaptureEvent()
    data class Error(val message: String) : CaptureEvent()
}
