package com.melrorio.xime.settings

/**
 * 按键配置：圆角与间距。
 *
 * @param cornerRadius 全局按键角半径（dp）。
 * @param spacingX     全局水平间距（dp）。null=不覆盖默认值。
 * @param spacingY     全局垂直间距（dp）。null=不覆盖默认值。
 * @param spacingOverrides 按键盘名覆盖间距与圆角。
 */
data class KeyboardKeyConfig(
    val cornerRadius: Int = 8,
    val spacingX: Float? = null,
    val spacingY: Float? = null,
    val spacingOverrides: Map<String, KeyboardSpacingConfig> = emptyMap(),
) {
    /** 获取某键盘的间距值。优先级：spacingOverrides[name] > 全局 spacingX/Y。 */
    fun spacingFor(keyboard: String): Pair<Float?, Float?> {
        val override = spacingOverrides[keyboard]
        // Each axis falls back on its own, so an override setting only spacingX still uses the
        // global spacingY; null on both levels means keep the default.
        return (override?.spacingX ?: spacingX) to (override?.spacingY ?: spacingY)
    }

    /** 获取某键盘的 corner_radius。优先级：spacingOverrides[name].cornerRadius > 全局 cornerRadius。 */
    fun cornerRadiusFor(keyboard: String): Int {
        // A keyboard with no override entry gets the global cornerRadius.
        return spacingOverrides[keyboard]?.cornerRadius ?: cornerRadius
    }
}
