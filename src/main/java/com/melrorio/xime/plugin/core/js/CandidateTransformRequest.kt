/*
 * Input to a candidate transform, with the current candidates and the ASCII mode flag.
 */
package com.melrorio.xime.plugin.core.js

data class CandidateTransformRequest(
    val inputText: String,
    val preedit: String,
    val candidates: List<CandidateTransformCandidate>,
    val asciiMode: Boolean,
)
