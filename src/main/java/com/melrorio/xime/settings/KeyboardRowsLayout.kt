package com.melrorio.xime.settings

import kotlinx.serialization.Serializable

/**
 * 键盘布局：行序列、列数（null 表示未指定）与行对齐方式 [rowAlign]。
 */
@Serializable
data class KeyboardRowsLayout(
    val rows: List<KeyboardRow>,
    val columns: Int? = null,
    val rowAlign: RowAlign = RowAlign.UNIFORM,
)
