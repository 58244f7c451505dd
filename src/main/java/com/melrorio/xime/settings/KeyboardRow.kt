package com.melrorio.xime.settings

import kotlinx.serialization.Serializable

/**
 * 单行键的布局描述。
 *
 * @param keys 该行包含的键标识
 * @param align 该行的对齐方式（覆盖 rowAlign）
 * @param width 该行的目标宽度
 */
@Serializable
data class KeyboardRow(
    val keys: List<String>,
    val align: RowAlign? = null,
    val width: Float? = null,
)
