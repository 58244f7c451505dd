package com.melrorio.xime

import android.Manifest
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
import com.melrorio.xime.ui.settings.SettingsActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import android.view.WindowManager
import com.melrorio.xime.pet.PetRepository
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import com.melrorio.xime.speech.AsrSupport
import com.melrorio.xime.speech.RecognitionState
import com.melrorio.xime.speech.micHears
import com.melrorio.xime.speech.tone
import org.robolectric.Shadows.shadowOf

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
        // -Dpet: the pet's settings have installed its bundled pack and switched it on, and it may draw over other apps.
        val pet = System.getProperty("pet") != null
        if (pet) {
            PetRepository.ensure(app)
            ShadowSettings.setCanDrawOverlays(true)
        }
        val host = ImeHost()
        val voice = host.service.voiceInput
        if (System.getProperty("mic") != null) hearTone()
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
                    val keyWidth = node.fetchSemanticsNode().layoutInfo.parentInfo!!.width
                    node.performTouchInput { down(center) }
                    rule.mainClock.advanceTimeBy(500)
                    host.idle()
                    // The finger picks the alternatives across the key's width, one per 1/n of it.
                    val items = KeysConfigHelper.getGestureFor("qwerty", name)?.longPress?.size ?: 1
                    val item = key.substringAfter(':', "1").toInt() - 1
                    // Held, space turns into the mic: the finger lifts from that.
                    val held = if (voice.state.value == RecognitionState.IDLE) node
                        else rule.onNode(hasContentDescription(tr(R.string.s_yuyinshuru)), useUnmergedTree = true)
                    held.performTouchInput { moveBy(Offset(keyWidth * item / items.toFloat(), 0f)); up() }
                }
                "*" -> node.performClick().performClick()
                else -> node.performClick()
            }
            // A pause between keys, as someone typing makes: a tap after it is no double tap.
            rule.mainClock.advanceTimeBy(400)
            host.idle()
            // A key that starts voice input leaves it listening till something is heard.
            rule.waitUntil(30_000) { host.idle(); voice.state.value != RecognitionState.LISTENING || voice.partialText.value.isNotEmpty() }
        }
        rule.waitUntil(30_000) { host.idle(); voice.state.value == RecognitionState.IDLE }
        println("field: ${host.field.text}")
        val windows = Shadow.extract<ShadowWindowManagerImpl>(host.service.getSystemService(WindowManager::class.java)).views
        val petWindows = { windows.count { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY } }
        if (pet) rule.waitUntil(30_000) { host.idle(); petWindows() > 0 }
        println("pet windows: ${petWindows()}")
        println("candidate bar: ${host.service.candidateState.value.displayText} | ${host.service.candidateState.value.candidates.joinToString(" ")}")
        save(host.inputView, "keyboard", "target/keyboard.png")
    }

    /** -Dmic: the record-audio permission is granted, the speech stand-in's model installed, and the microphone hears a tone. */
    private fun hearTone() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        File("stubs/market/data/models/asr/voiced_db.txt").copyTo(File(ModelStorage.getModelDir(app, AsrSupport.LOCAL_MODEL_ID), "voiced_db.txt"), true)
        micHears(tone(100))
    }

    private fun settings(route: String) {
        val intent = Intent(ApplicationProvider.getApplicationContext(), SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_ROUTE, route)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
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
