package com.melrorio.xime

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melrorio.xime.i18n.tr
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): starts the keyboard on a text field and taps the keys given in -Dkeys
 * (space-separated: a key's label, space, delete, enter, or #N for the Nth candidate), then prints the
 * field and the candidate bar and saves the keyboard as a PNG (-Dpng). With -Dsettings=<route> it opens the
 * settings app on that route instead ("main" for its home) and saves it as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartHost {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        System.getProperty("settings")?.let { return settings(it) }
        val host = ImeHost()
        for (key in System.getProperty("keys", "n i h a o").split(' ').filter { it.isNotEmpty() }) {
            val label = when (key) {
                "space" -> tr(R.string.keyboard_space)
                "delete" -> tr(R.string.keyboard_delete)
                "enter" -> tr(R.string.s_huiche)
                else -> if (key.startsWith("#")) host.service.candidateState.value.candidates[key.drop(1).toInt() - 1] else key
            }
            rule.onNodeWithText(label, useUnmergedTree = true).performClick()
            host.idle()
        }
        println("field: ${host.field.text}")
        println("candidate bar: ${host.service.candidateState.value.displayText} | ${host.service.candidateState.value.candidates.joinToString(" ")}")
        save(host.inputView, "keyboard", "target/keyboard.png")
    }

    private fun settings(route: String) {
        // By name, as the manifest names it: the settings app compiles once all its screens are there.
        val name = "com.melrorio.xime.ui.settings.SettingsActivity"
        val intent = Intent().setClassName("com.melrorio.xime", name).putExtra("route", route)
        val activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent).setup().get()
        rule.waitForIdle()
        save(activity.window.decorView, "settings", "target/settings.png")
    }

    private fun save(view: View, what: String, defaultPng: String) {
        val png = File(System.getProperty("png", defaultPng))
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("$what: ${png.absolutePath}")
    }
}
