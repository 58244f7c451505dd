package com.melrorio.xime.settings

/** 中文/英文 QWERTY 布局 */
data class QwertyRowsConfig(
    val zhLayout: KeyboardRowsLayout,
    val enLayout: KeyboardRowsLayout,
)
