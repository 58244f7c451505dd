/*
 * Holds a word together with a no-argument callback, onConfirm, to run for it.
 */
package com.melrorio.xime.ui.keyboard

/**
 * Private visibility limits use to code within this file.
 */
private data class DeletePendingWord(
    val word: String,
    val onConfirm: () -> Unit,
)
