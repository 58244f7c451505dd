package com.melrorio.xime.i18n

import android.content.res.Resources

/**
 * The app's resources, set by the service and the activities as they start. [tr] is called outside
 * composition too, where no Context is at hand, so it reads them from here; before they are set,
 * it reads [UiTextFallback].
 */
@Volatile
var appResources: Resources? = null

/** The text of string resource [id], formatted with [args] when there are any. */
fun tr(id: Int, vararg args: Any?): String {
    val text = appResources?.getString(id) ?: UiTextFallback.get(id) ?: return ""
    return if (args.isEmpty()) text else text.format(*args)
}

/** Text that comes with the app's data (symbol categories and the like) is written in the app's one language. */
fun String.localizeData(): String = this
