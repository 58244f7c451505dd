/*
 * Writes one info entry to the file log marking service initialization complete.
 */
package com.melrorio.xime.service

import com.melrorio.xime.util.FileLogger

internal fun XimeInputMethodService.logServiceInitCompleted() {
        FileLogger.i("XimeInputMethodService", "Service initialization completed")
    }
