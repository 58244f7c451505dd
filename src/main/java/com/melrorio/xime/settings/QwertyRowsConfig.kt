package com.melrorio.xime.settings

import kotlinx.serialization.Serializable

/** 中文/英文 QWERTY 布局 */
@Serializable
data class QwertyRowsConfig(
    val zhLayout: KeyboardRowsLayout,
    val enLayout: KeyboardRowsLayout,
)
