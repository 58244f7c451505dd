/*
 * Lets settings code release the loaded speech model through AsrBackendFactory.
 */
package com.melrorio.xime.ui.settings

import com.melrorio.xime.speech.AsrBackendFactory

suspend fun releaseAsrModel() {
    AsrBackendFactory.releaseModel()
}
