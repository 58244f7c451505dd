/*
 * Pairs a toolbar button item with the callback run when it is clicked.
 */
package com.melrorio.xime.keyboard

data class ToolbarAction(
    val item: ToolbarButtonItem,
    val onClick: () -> Unit,
)
