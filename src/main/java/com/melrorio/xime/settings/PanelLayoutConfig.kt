package com.melrorio.xime.settings

import kotlinx.serialization.Serializable

/**
 * 面板布局配置。
 */
@Serializable
data class PanelLayoutConfig(
    val columns: Boolean,
    val rows: List<List<String>> = emptyList(),
    val left: List<List<String>> = emptyList(),
    val right: List<List<String>> = emptyList()
)
