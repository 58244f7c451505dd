package com.melrorio.xime.settings

/**
 * 面板布局配置。
 */
data class PanelLayoutConfig(
    val columns: Boolean,
    val rows: List<List<String>> = emptyList(),
    val left: List<List<String>> = emptyList(),
    val right: List<List<String>> = emptyList()
)
