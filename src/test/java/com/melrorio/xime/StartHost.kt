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
import android.app.Activity
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.melrorio.xime.plugin.ExtensionManager
import com.melrorio.xime.stubs.market.MarketStandIn
import kotlinx.coroutines.runBlocking
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.net.InetAddress

/**
 * The start command (README): starts the keyboard on a text field (with the Rime schema -Dschema, if
 * given) and taps the keys given in -Dkeys (space-separated: a key's label or description, space,
 * delete, enter, or #N for the Nth candidate of the bar or the open candidate page; ^key swipes up,
 * *key double-taps, ~key long-presses, ~key:N slides to the Nth alternative), types -Dhw on a physical
 * keyboard, then prints the field and the candidate bar and saves the keyboard as a PNG (-Dpng). With
 * -Dsettings=<route> it opens the settings app on that route instead ("main" for its home), taps the
 * labels in -Dkeys, prints the page's texts and saves it as a PNG. -Dmarket serves the market stand-in,
 * -Dplugins installs plugin folders of src/test/resources/plugins first. The screen is a phone's.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartHost {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val hw: String? = System.getProperty("hw")
    // Space-separated; a label with spaces stands in single quotes.
    private val keys = Regex("'[^']*'|\\S+").findAll(System.getProperty("keys", if (hw == null && System.getProperty("settings") == null) "n i h a o" else ""))
        .map { it.value.removeSurrounding("'") }.toList()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // -Dmarket: the market stand-in on a free loopback port, set as the market's address (as the tests do).
        val market = System.getProperty("market")?.let {
            MarketStandIn.start().also { SettingsPreferences.setMarketBaseUrl(app, "http://${InetAddress.getLoopbackAddress().hostAddress}:${it.address.port}") }
        }
        // -Dplugins=a,b: installed as the plugin page's install from file does.
        System.getProperty("plugins")?.split(',')?.filter { it.isNotEmpty() }?.forEach {
            runBlocking { ExtensionManager.installPlugin(app, File("src/test/resources/plugins/$it")) }
        }
        try {
            System.getProperty("settings")?.let { settings(it) } ?: keyboard()
        } finally {
            market?.stop(0)
        }
    }

    private fun keyboard() {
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
        for (key in keys) {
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
            // A candidate on the expanded page may be in the bar too: the page's comes last. A page that loads (a plugin's) shows it later.
            val nodes = rule.onAllNodes(hasText(label) or hasContentDescription(label), useUnmergedTree = true)
            rule.waitUntil(30_000) { host.idle(); nodes.fetchSemanticsNodes().isNotEmpty() }
            val node = if (name.startsWith("#")) nodes.onLast() else nodes.onFirst()
            // A key in a row that scrolls (the toolbar's plugin buttons) is scrolled into view first.
            runCatching { node.performScrollTo() }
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
        hw?.let { typeOnPhysicalKeyboard(host, it) }
        settle { host.field.text.toString() to texts() }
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

    /** -Dhw: each character's key events go to the service, as from a physical keyboard; prints the floating bar's list as it changes. */
    private fun typeOnPhysicalKeyboard(host: ImeHost, text: String) {
        val bar = host.showCandidatesView()
        var listed = listOf<String>()
        for (event in KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            // What the input method leaves goes on to the field, as Android passes it on to the focused window.
            val handled = if (event.action == KeyEvent.ACTION_DOWN) host.service.onKeyDown(event.keyCode, event) else host.service.onKeyUp(event.keyCode, event)
            if (!handled) host.field.dispatchKeyEvent(event)
            host.idle()
            rule.waitForIdle()
            val now = texts { (it.root as ViewRootForTest).view.parent === bar }
            if (now != listed) println("floating bar: $now")
            listed = now
        }
    }

    private fun settings(route: String) {
        val intent = Intent(ApplicationProvider.getApplicationContext(), SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_ROUTE, route)
        // The settings that the taps save are printed at the end.
        val settings = SettingsPreferences.prefs(RuntimeEnvironment.getApplication())
        val before = settings.all.toMap()
        var page: ActivityController<out Activity> = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
        for (label in keys) {
            tapOnPage(label)
            // An activity that the tap starts (the pet's settings page) comes up in the page's place.
            shadowOf(page.get()).nextStartedActivity?.let { started ->
                page.pause().stop().destroy()
                page = Robolectric.buildActivity(Class.forName(started.component!!.className).asSubclass(Activity::class.java), started).setup()
            }
            // What the tap started off the main thread (a download, a backup) shows before the next.
            settle { texts() }
        }
        println("page: ${settle { texts() }}")
        println("saved: ${settings.all.filter { (key, value) -> before[key] != value }}")
        save(page.get().window.decorView, "settings", "target/settings.png")
    }

    /** Taps [label] (a text or content description), scrolled to where its page scrolls; of a title and its entry, the entry. */
    private fun tapOnPage(label: String) {
        val matcher = hasText(label) or hasContentDescription(label)
        rule.waitUntil(30_000) {
            rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() || rule.onAllNodes(hasScrollToNodeAction()).run {
                fetchSemanticsNodes().indices.any { runCatching { get(it).performScrollToNode(matcher) }.isSuccess }
            }
        }
        // The last of those that take a tap: an entry after its title, a dialog's button over its page's.
        val entries = rule.onAllNodes(matcher and hasClickAction())
        if (entries.fetchSemanticsNodes().isEmpty()) rule.onAllNodes(matcher).onLast().performClick()
        // Through the entry's action, as a snackbar may lie over it.
        else entries.onLast().apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /** What [shown] gives once it has stayed the same for a second (30 s at most): what a tap started off the main thread has come. */
    private fun <T> settle(shown: () -> T): T {
        var last = shown()
        var same = 0
        for (i in 0 until 150) {
            rule.mainClock.advanceTimeBy(200)
            Thread.sleep(200)
            rule.waitForIdle()
            val now = shown()
            same = if (now == last) same + 1 else 0
            last = now
            if (same == 5) break
        }
        return last
    }

    /** The texts that the shown compose pages (those that [where] takes) show, in order, an item's together. */
    private fun texts(where: (SemanticsNode) -> Boolean = { true }) =
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes().filter(where)
            .map { node -> node.config[SemanticsProperties.Text].joinToString(" ") }

    private fun save(view: View, what: String, defaultPng: String) {
        val png = File(System.getProperty("png", defaultPng))
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("$what: ${png.absolutePath}")
    }
}
