package com.melrorio.xime.speech

/** Where a backend's recognition stands, as it reports through onStateChange. */
enum class RecognitionState {
    IDLE, LISTENING, PROCESSING, ERROR
}
