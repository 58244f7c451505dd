/*
 * Result of a download run: four string lists that group entries by outcome, each empty by
 * default.
 */
package com.melrorio.xime.settings

data class DownloadOutcome(
    val downloaded: List<String> = emptyList(),
    val failed: List<String> = emptyList(),
    val unresolved: List<String> = emptyList(),
    val alreadyPresent: List<String> = emptyList(),
)
