package com.melrorio.xime.settings

/**
 * 按键阴影配置。
 *
 * @param enabled 是否为按键绘制阴影。
 * @param elevation 阴影升起高度（dp）。
 * @param shapeRadius 阴影使用的圆角半径（dp）。
 */
data class KeyboardShadowConfig(
    val enabled: Boolean = true,
    val elevation: Int = 1,
    val shapeRadius: Int = 8,
)
