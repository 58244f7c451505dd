package com.melrorio.xime.service

/**
 * 语音键状态。
 *
 * [bottomActive] 底部语音键是否激活。
 *
 * [leftActive] 左侧语音键是否激活。
 *
 * [rightActive] 右侧语音键是否激活。
 */
internal data class VoiceButtonState(
    val bottomActive: Boolean = false,
    val leftActive: Boolean = false,
    val rightActive: Boolean = false,
)
