/*
 * Result of a candidate transform: Success carries items, while NoResponse and Failed carry no
 * data.
 */
package com.melrorio.xime.plugin.core.js

sealed interface CandidateTransformOutcome {
    data class Success(val items: List<CandidateTransformItem>) : CandidateTransformOutcome
    data object NoResponse : CandidateTransformOutcome
    data object Failed : CandidateTransformOutcome
}
