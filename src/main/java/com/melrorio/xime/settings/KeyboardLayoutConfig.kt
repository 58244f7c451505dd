package com.melrorio.xime.settings

/**
 * 键盘布局行列表配置。每行为一组键标识。
 */
data class KeyboardLayoutConfig(
    val rows: List<List<String>> = emptyList(),
)
