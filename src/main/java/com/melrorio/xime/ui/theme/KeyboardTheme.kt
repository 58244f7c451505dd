package com.melrorio.xime.ui.theme

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * Examples: "/a.png" gives filesDir/a.png, "rime/a.png" and "a.png" both give filesDir/rime/a.png.
 */
private fun resolveThemeImagePath(context: Context, src: String): File {
    val filesBase = context.filesDir.canonicalFile
    val rimeBase = File(filesBase, "rime").canonicalFile
    return when {
        src.startsWith("/") -> File(filesBase, src.removePrefix("/")).canonicalFile
        src.startsWith("rime/") -> File(filesBase, src).canonicalFile
        else -> File(rimeBase, src).canonicalFile
    }
}

fun openThemeImageStream(context: Context, src: String): InputStream? {
    val userFile = resolveThemeImagePath(context, src)
    val rimeBase = File(context.filesDir, "rime").canonicalFile
    val filesBase = context.filesDir.canonicalFile
    // Only user files inside the app's files directory are read; otherwise fall back to bundled assets.
    val insideRime = userFile.path.startsWith(rimeBase.path + File.separator)
    val insideBase = userFile.path.startsWith(filesBase.path + File.separator)
    if (userFile.isFile && (insideRime || insideBase)) {
        return FileInputStream(userFile)
    }
    // Any failure to open the asset yields null.
    return try {
        context.assets.open(src)
    } catch (_: Exception) {
        null
    }
}
