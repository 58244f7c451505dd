package com.melrorio.xime

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.unit.dp
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.model.ModelStorage
import com.melrorio.xime.stubs.handwriting.OchwproStandIn
import com.melrorio.xime.ui.keyboard.isHandwritingSchema
import com.melrorio.xime.ui.keyboard.write
import com.melrorio.xime.settings.KeysConfigHelper
import com.melrorio.xime.settings.SettingsPreferences
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): starts the keyboard on a text field (with the Rime schema -Dschema, if
 * given) and taps the keys given in -Dkeys (space-separated: a key's label or description, space,
 * delete, enter, or #N for the Nth candidate of the bar or the open candidate page; ^key swipes up,
 * *key double-taps, ~key long-presses, ~key:N slides to the Nth alternative), then prints the field
 * and the candidate bar and saves the keyboard as a PNG (-Dpng). With -Dsettings=<route> it opens the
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
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("schema")?.let {
            SettingsPreferences.setCurrentSchema(app, it)
            if (isHandwritingSchema(it)) OchwproStandIn.install(ModelStorage.getModelDir(app, "ochwpro"))
        }
        val host = ImeHost()
        for (key in System.getProperty("keys", "n i h a o").split(' ').filter { it.isNotEmpty() }) {
            // /c writes the stand-in handwriting model's character c on the page.
            if (key.length > 1 && key.startsWith("/")) { rule.write(host, key.drop(1)); continue }
            // ^x swipes up on x, *x taps x twice, ~x holds x and lets go, ~x:N holds x and slides to its Nth alternative.
            val gesture = key.take(1).takeIf { it == "^" || it == "*" || it == "~" }
            val name = key.drop(gesture?.length ?: 0).substringBefore(':')
            val label = when (name) {
                "space" -> tr(R.string.keyboard_space)
                "delete" -> tr(R.string.keyboard_delete)
                "enter" -> tr(R.string.s_huiche)
                else -> if (!name.startsWith("#")) name else with(host.service.candidateState.value) {
                    (if (isExpanded) globalCandidates else candidates)[name.drop(1).toInt() - 1]
                }
            }
            // A candidate on the expanded page may be in the bar too: the page's comes last.
            val node = rule.onAllNodes(hasText(label) or hasContentDescription(label), useUnmergedTree = true)
                .let { if (name.startsWith("#")) it.onLast() else it.onFirst() }
            when (gesture) {
                "^" -> node.performTouchInput { swipeUp(centerY, centerY - 60.dp.toPx()) }
                "~" -> {
                    node.performTouchInput { down(center) }
                    rule.mainClock.advanceTimeBy(500)
                    host.idle()
                    // The finger picks the alternatives across the key's width, one per 1/n of it.
                    val items = KeysConfigHelper.getGestureFor("qwerty", name)?.longPress?.size ?: 1
                    val keyWidth = node.fetchSemanticsNode().layoutInfo.parentInfo!!.width
                    val item = key.substringAfter(':', "1").toInt() - 1
                    node.performTouchInput { moveBy(Offset(keyWidth * item / items.toFloat(), 0f)); up() }
                }
                "*" -> node.performClick().performClick()
                else -> node.performClick()
            }
            // A pause between keys, as someone typing makes: a tap after it is no double tap.
            rule.mainClock.advanceTimeBy(400)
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
