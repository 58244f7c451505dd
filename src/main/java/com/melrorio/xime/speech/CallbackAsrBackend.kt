package com.melrorio.xime.speech

import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr

/** Keeps the callbacks that [setCallbacks] hands over, and the end of an utterance that each backend reports alike. */
abstract class CallbackAsrBackend : AsrBackend {
    protected var onResult: (String) -> Unit = {}
    protected var onPartialResult: ((String) -> Unit)? = null
    protected var onStateChange: (RecognitionState) -> Unit = {}
    protected var onError: (String) -> Unit = {}

    override fun setCallbacks(
        onResult: (String) -> Unit,
        onPartialResult: ((String) -> Unit)?,
        onStateChange: (RecognitionState) -> Unit,
        onError: (String) -> Unit,
    ) {
        this.onResult = onResult
        this.onPartialResult = onPartialResult
        this.onStateChange = onStateChange
        this.onError = onError
    }

    protected fun fail(message: String): Boolean {
        onStateChange(RecognitionState.ERROR)
        onError(message)
        return false
    }

    /** PROCESSING while [recognize] gives the final text, then the result and IDLE; a null text is an error. */
    protected fun finish(recognize: () -> String?) {
        onStateChange(RecognitionState.PROCESSING)
        val text = recognize() ?: run {
            fail(tr(R.string.s_shibiechucuo))
            return
        }
        onResult(text)
        onStateChange(RecognitionState.IDLE)
    }
}
