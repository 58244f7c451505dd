/*
 * start, stop and cancel share one AtomicInteger per session, which the IO recording loop polls:
 * start sets it to RECORDING and launches record, while stop and cancel only switch it by
 * compareAndSet. When the loop ends, record calls backend.stop for STOPPED and backend.cancel
 * otherwise, then releases recorder and backend in its finally, so each start builds a new
 * backend. Committed text and toasts are posted to the main handler; partial text and state go
 * straight into the flows.
 */
package com.melrorio.xime.service

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.speech.AsrBackend
import com.melrorio.xime.speech.AsrBackendFactory
import com.melrorio.xime.speech.AsrSupport
import com.melrorio.xime.speech.RecognitionState
import com.melrorio.xime.util.FileLogger
import com.melrorio.xime.util.PermissionHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger

/**
 * Voice input in the keyboard (the space key's hold and the voice page): the microphone is read with AudioRecord and
 * its chunks go to the backend that AsrBackendFactory picks; the partial text shows, the final text is committed.
 */
class VoiceInputController(private val service: XimeInputMethodService) {
    val state = MutableStateFlow(RecognitionState.IDLE)
    val partialText = MutableStateFlow("")
    /**
     * Null before the first start; an ended session stays here, and stop or cancel on it change
     * nothing because compareAndSet finds it no longer RECORDING.
     */
    private var session: AtomicInteger? = null

    /** Starts listening; false when it can't. Without the microphone permission it asks for it and does nothing else. */
    fun start(): Boolean {
        // A second start while recording reports success without opening another session.
        if (session?.get() == RECORDING) return true
        if (!PermissionHelper.hasRecordAudioPermission(service)) {
            toast(tr(R.string.s_xuyaomaikefengquanxiancainengs_3b6e4))
            PermissionHelper.requestRecordAudioPermission(service)
            return false
        }
        val backend = AsrBackendFactory.create(service)
        backend.setCallbacks(
            onResult = { text -> service.mainHandler.post { partialText.value = ""; service.commitText(text) } },
            onPartialResult = { partialText.value = it },
            onStateChange = { state.value = it },
            onError = { message ->
                FileLogger.w("VoiceInput", "${backend.name}: $message")
                service.mainHandler.post { toast(message) }
            },
        )
        // start is skipped when initialize fails, and release runs in either failure.
        if (!backend.initialize() || !backend.start()) {
            backend.release()
            return false
        }
        // The session is stored before the coroutine starts, so a stop that comes at once already
        // reaches the loop.
        val live = AtomicInteger(RECORDING).also { session = it }
        service.lifecycleScope.launch(Dispatchers.IO) { record(backend, live) }
        return true
    }

    /** Ends listening: the backend gives its final text, which is committed. */
    fun stop() {
        session?.compareAndSet(RECORDING, STOPPED)
    }

    /** Drops what was said so far. */
    fun cancel() {
        session?.compareAndSet(RECORDING, CANCELLED)
        // The partial text is cleared even when no session is live.
        partialText.value = ""
    }

    private fun record(backend: AsrBackend, live: AtomicInteger) {
        val rate = AsrSupport.SAMPLE_RATE
        // At least rate / 5 bytes: for a 16000 Hz rate that is 3200 bytes, which at 16-bit mono is
        // 1600 samples or 0.1 s; AudioRecord gets twice that.
        val size = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(rate / 5)
        val recorder = AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2)
        try {
            if (recorder.state == AudioRecord.STATE_INITIALIZED) {
                recorder.startRecording()
                val buffer = ByteArray(size)
                while (live.get() == RECORDING) {
                    val n = recorder.read(buffer, 0, size)
                    // A negative read is an AudioRecord error code and cancels the session;
                    // zero-byte reads are skipped, and each chunk is copied to its length because
                    // the buffer is reused.
                    if (n < 0) live.compareAndSet(RECORDING, CANCELLED) else if (n > 0) backend.processAudioChunk(buffer.copyOf(n))
                }
                recorder.stop()
            } else {
                live.set(CANCELLED)
                service.mainHandler.post { toast(tr(R.string.s_wufaqidongluyin)) }
            }
            // Only an explicit stop asks the backend for its final text; a cancel, a read error or
            // a recorder that failed to start cancels it.
            if (live.get() == STOPPED) backend.stop() else backend.cancel()
        } finally {
            recorder.release()
            backend.release()
        }
    }

    private fun toast(message: String) = Toast.makeText(service, message, Toast.LENGTH_SHORT).show()

    private companion object {
        // Session states: only RECORDING keeps the loop reading, and only STOPPED leads to a final
        // result.
        const val RECORDING = 0
        const val STOPPED = 1
        const val CANCELLED = 2
    }
}
