/*
 * One transform result entry, where engineIndex, text and comment may each be null.
 */
package com.melrorio.xime.plugin.core.js

data class CandidateTransformItem(
    val engineIndex: Int?,
    val text: String?,
    val comment: String?,
)
