/*
 * Holds one candidate's text and comment as sent in a transform request.
 */
package com.melrorio.xime.plugin.core.js

data class CandidateTransformCandidate(val text: String, val comment: String)
