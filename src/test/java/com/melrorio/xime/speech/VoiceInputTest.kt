/*
 * Tests voice input at three levels: the local recognition backend and its model, a speech plugin
 * picked in the settings screen that recognizes through a local test server, and the keyboard's
 * voice page and space key with and without the microphone permission. `tone` makes PCM audio,
 * `micHears` feeds it to Robolectric's AudioRecord, and `Recorded` collects each backend callback
 * in the order it fires.
 */
package com.melrorio.xime.speech

import android.Manifest
import android.app.Application
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.melrorio.xime.ImeHost
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.keyboard.MainType
import com.melrorio.xime.model.ModelStorage
import com.melrorio.xime.plugin.ExtensionManager
import com.melrorio.xime.plugin.core.config.PrefsPluginConfigStore
import com.melrorio.xime.plugin.core.js.asr.JsAsrBackend
import com.melrorio.xime.plugin.core.runtime.PluginManager
import com.melrorio.xime.stubs.speech.SpeechServerStandIn
import com.melrorio.xime.ui.settings.SpeechToTextSettingsContent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import kotlin.math.sin

/** [ms] of a 440 Hz tone, 16 kHz 16-bit PCM, or silence. */
fun tone(ms: Int, amplitude: Double = 8000.0) = ByteArray(ms * 32).also { b ->
    for (i in 0 until b.size / 2) {
        // At 16000 samples per second, sample i of a 440 Hz sine. Each ms is 16 samples of 2
        // bytes, hence `ms * 32` bytes: tone(300) is 9600 bytes. An amplitude of 0.0 gives all
        // zeros.
        val v = (amplitude * sin(2 * Math.PI * 440 * i / 16000)).toInt()
        // Little-endian: the low byte comes first. For v = 8000 (0x1F40) that is 0x40, then 0x1F.
        // `shr` keeps the sign, so negative samples get a correct high byte.
        b[2 * i] = v.toByte()
        b[2 * i + 1] = (v shr 8).toByte()
    }
}

/** Robolectric's microphone reads [chunk] again and again, 10 ms apart. */
fun micHears(chunk: ByteArray) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
    // Each read returns at most `chunk.size` bytes whatever size was asked for, and the sleep
    // paces reads like a live microphone.
    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        Thread.sleep(10)
        val n = minOf(sizeInBytes, chunk.size)
        chunk.copyInto(audioData, offsetInBytes, 0, n)
        return n
    }
})

@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {
    @get:Rule
    val rule = createComposeRule()
    private val context: Application = RuntimeEnvironment.getApplication()


    // Writes the one file these tests create in the local model's folder before expecting the
    // local backend to initialize.
    private fun installModel() = File(ModelStorage.getModelDir(context, AsrSupport.LOCAL_MODEL_ID).apply { mkdirs() }, "voiced_db.txt").writeText("-40")

    // Wraps a backend and records every result, partial, state and error it reports, so assertions
    // can compare whole sequences.
    private inner class Recorded(val backend: AsrBackend) {
        val states = mutableListOf<RecognitionState>()
        val partials = mutableListOf<String>()
        val results = mutableListOf<String>()
        val errors = mutableListOf<String>()

        init {
            backend.setCallbacks({ results += it }, { partials += it }, { states += it }, { errors += it })
        }

        /** 300 ms of tone, then 200 ms of silence. */
        fun utterance() {
            // 300 ms of tone, then 200 ms of silence. The states are compared as a whole list, so
            // a fresh Recorded must be used for each `utterance`.
            assertTrue(backend.initialize() && backend.start())
            backend.processAudioChunk(tone(300))
            backend.processAudioChunk(tone(200, 0.0))
            backend.stop()
            assertEquals(listOf(RecognitionState.LISTENING, RecognitionState.PROCESSING, RecognitionState.IDLE), states)
        }
    }

    @After
    fun release() = AsrSupport.releaseModel()

    @Test
    fun localBackendNeedsItsModelThenReportsStatesPartialsAndTheText() {
        val missing = LocalAsrBackend(context)
        val r0 = Recorded(missing)
        // Without the model, `initialize` fails and reports exactly one ERROR state and one error
        // message.
        assertFalse(missing.initialize())
        assertEquals(listOf(RecognitionState.ERROR), r0.states)
        assertEquals(listOf(tr(R.string.s_lixianyuyinmoxingweixiazai_qin_5346e)), r0.errors)

        installModel()
        val backend = LocalAsrBackend(context)
        val r = Recorded(backend)
        r.utterance()
        assertTrue(r.partials[0].isNotEmpty())
        val heard = r.results.single()
        // The final text equals the last partial.
        assertEquals(r.partials.last(), heard)

        // Cancelled, what was heard is dropped; the next utterance starts empty.
        backend.start()
        backend.processAudioChunk(tone(300))
        backend.cancel()
        backend.start()
        backend.processAudioChunk(tone(100, 0.0))
        backend.stop()
        assertEquals(listOf(heard, ""), r.results)
        assertEquals(RecognitionState.IDLE, r.states.last())
        assertTrue(r.errors.isEmpty())
    }

    @Test
    fun speechPluginPickedInSettingsRecognizesThroughItsServerWhileItRuns() = SpeechServerStandIn().use { server ->
        val id = runBlocking { ExtensionManager.installPlugin(context, File("src/test/resources/plugins/sample-speech"))!!.id }
        var settingsOf = ""
        // Records the plugin id the screen passes to its second callback, which the wait below
        // checks.
        rule.setContent { SpeechToTextSettingsContent({}, { settingsOf = it }, {}, {}) }
        assertTrue(AsrSupport.create(context) is LocalAsrBackend)
        rule.onNodeWithText(tr(R.string.s_shiyongzaixianyuyinshibiechajian)).performClick()
        rule.onNodeWithText(tr(R.string.s_wenjianshibie), substring = true).assertExists().performClick()
        // Not configured yet: picked, then its settings open.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); settingsOf == id }
        rule.onNodeWithText(tr(R.string.s_shiyongzhong)).assertExists()
        PrefsPluginConfigStore(context, id).set("url", server.url)
        val backend = AsrSupport.create(context)
        assertTrue(backend is JsAsrBackend)

        val r = Recorded(backend)
        r.utterance()
        assertTrue(r.results.single().isNotEmpty())

        runBlocking { PluginManager.unloadPlugin(id) }
        // Once the plugin is unloaded, `create` falls back to the local backend.
        assertTrue(AsrSupport.create(context) is LocalAsrBackend)
    }

    @Test
    fun voicePageRecordsAndCommitsOnlyWithThePermission() {
        installModel()
        val host = ImeHost()
        val voice = host.service.voiceInput
        // When the permission is denied, `start` returns false, the app-details settings screen is
        // opened, and the state stays IDLE.
        shadowOf(context).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertFalse(voice.start())
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(context).nextStartedActivity.action)
        assertEquals(RecognitionState.IDLE, voice.state.value)

        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 100 ms of tone, repeated for as long as the recorder reads, so partial text keeps
        // appearing.
        micHears(tone(100))
        host.service.keyboardViewModel.switchMain(MainType.VOICE)
        rule.waitUntil(30_000) { voice.partialText.value.isNotEmpty() }
        assertEquals(RecognitionState.LISTENING, voice.state.value)
        // Pressing the mic button ends recognition and commits the text to the field.
        rule.onNodeWithContentDescription(tr(R.string.s_yuyinshuru)).performClick()
        rule.waitUntil(30_000) { host.idle(); host.field.text.isNotEmpty() }
        assertEquals(RecognitionState.IDLE, voice.state.value)

        // Holding space starts it on the letter keys (the space key shows the mic); the next press on it ends it.
        host.field.setText("")
        host.service.keyboardViewModel.switchMain(MainType.FULL)
        rule.onNodeWithText(tr(R.string.s_kongge), useUnmergedTree = true).performTouchInput { down(center) }
        // Advances the test clock past the hold so the space key turns into the mic without real
        // waiting.
        rule.mainClock.advanceTimeBy(500)
        val mic = rule.onNodeWithContentDescription(tr(R.string.s_yuyinshuru), useUnmergedTree = true)
        mic.performTouchInput { up() }
        rule.waitUntil(30_000) { voice.partialText.value.isNotEmpty() }
        mic.performClick()
        rule.waitUntil(30_000) { host.idle(); host.field.text.isNotEmpty() }
        // The committed text has no leading or trailing whitespace.
        assertEquals(host.field.text.trim().toString(), host.field.text.toString())
        ShadowAudioRecord.clearSource()
        // librime is one per process: left running, the keyboard's engine keeps this test's folder for the next test's.
        host.service.onDestroy()
    }
}
