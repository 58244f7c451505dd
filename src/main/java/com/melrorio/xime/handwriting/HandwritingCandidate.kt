package com.melrorio.xime.handwriting

/** A recognized character with the model's score for it (higher is better). */
data class HandwritingCandidate(val char: String, val score: Float)
