package com.melrorio.xime.ui.theme

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.melrorio.xime.settings.KeysConfigHelper
import com.melrorio.xime.settings.SettingsPreferences
import com.melrorio.xime.ui.keyboard.KeyboardPalette
import com.melrorio.xime.ui.keyboard.longToColor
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

/**
 * The keyboard's colours: those of the colour scheme picked in the settings or else the one xime.yaml names for the light or dark mode, the
 * system's dynamic colours for "dynamic", or the built-in light ones.
 */
fun keyboardPalette(context: Context, dark: Boolean): KeyboardPalette {
    val id = colorSchemeId(context, dark)
    if (id == DynamicThemes.THEME_ID) DynamicThemes.create(context)?.let { return it.palette(dark) }
    val scheme = KeysConfigHelper.getColorScheme(id)
        ?: return KeyboardPalette(KeyboardBackground, KeyBackground, KeyTextColor, DividerColor, KeyTextColor, KeyBackground)
    return KeyboardPalette(
        keyboardBackgroundColor = longToColor(scheme.keyboardBackground),
        keyBackgroundColor = longToColor(scheme.keyBackground),
        keyTextColor = longToColor(scheme.keyText),
        specialKeyBackgroundColor = longToColor(scheme.specialKeyBackground),
        specialKeyTextColor = longToColor(scheme.specialKeyText),
        bubbleBgColor = longToColor(scheme.bubbleBackground ?: scheme.keyBackground),
    )
}

/** The picture the colour scheme puts behind the keys, if it names one that can be read. */
fun keyboardBackgroundImage(context: Context, dark: Boolean): ImageBitmap? =
    KeysConfigHelper.getColorScheme(colorSchemeId(context, dark))?.backgroundImage?.let { src ->
        openThemeImageStream(context, src)?.use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
    }

private fun colorSchemeId(context: Context, dark: Boolean): String? =
    SettingsPreferences.getKeyboardColorScheme(context) ?: KeysConfigHelper.getColorSchemeId(dark)
