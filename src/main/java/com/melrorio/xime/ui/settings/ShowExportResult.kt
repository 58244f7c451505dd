/*
 * Clears the busy marker after an export and reports its Result in a snackbar.
 */
package com.melrorio.xime.ui.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr

internal suspend fun showExportResult(
    snackbar: SnackbarHostState,
    result: Result<String>,
    busyOp: MutableState<String?>,
) {
    busyOp.value = null
    // A failure formats the exception message; otherwise the success text is formatted with the
    // String held by the Result.
    val msg =
        result.exceptionOrNull()
            ?.let {
                tr(R.string.s_daochushibai, it.message)
            }
            ?: tr(R.string.s_yibaocundaoxiazaimulu, result.getOrNull())
    snackbar.showSnackbar(msg)
}
