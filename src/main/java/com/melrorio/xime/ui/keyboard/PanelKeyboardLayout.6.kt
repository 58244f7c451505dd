package com.melrorio.xime.ui.keyboard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter

import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.settings.KeysConfigHelper

/**
 * 数字/符号面板的字符键：直接用 [KeyButton] 绘制。
 *
 * @param id 按键 id (如 "q"、"1")，用于查找手势配置
 * @param defaultLabel 手势未配置时显示的默认 label
 * @param keyString 短按发送给 onKeyPress 的字符
 * @param special 是否使用特殊键配色
 */
@Composable
fun PanelTextCell(
    id: String,
    defaultLabel: String,
    keyString: String,
    special: Boolean,
    env: QwertyRowEnv,
    modifier: Modifier = Modifier,
) {
    // 手势 gesture 配置：有非空 tap label 用它，否则默认 label
    val gesture = KeysConfigHelper.getGestureFor(env.section, id, env.isAsciiMode)
    // An empty configured label falls back to defaultLabel, the same as a null gesture or tap.
    val resolvedLabel = gesture?.tap?.label?.takeIf { it.isNotEmpty() } ?: defaultLabel

    // 颜色根据 special 分支：特殊键配色或普通键配色
    val backgroundColor = if (special) env.specialKeyBackgroundColor else env.keyBackgroundColor
    val textColor = if (special) env.specialKeyTextColor else env.keyTextColor
    val shadowEnabled = env.shadowEnabled
    val shadowElevation = env.shadowElevation
    val shadowShapeRadius = env.shadowShapeRadius
    val fontSize = env.ctrlFontSize

    // 短按时发送给 onKeyPress 的字符值
    val onTap = remember(env, keyString) { { env.onKeyPress(keyString) } }
    // 按下时通知 onKeyPressDown（若有）
    val onPress = remember(env, keyString) { { env.onKeyPressDown?.invoke(keyString) } }

    KeyButton(
        label = resolvedLabel,
        onClick = onTap,
        backgroundColor = backgroundColor,
        textColor = textColor,
        modifier = modifier,
        fontSize = fontSize,
        onPressDown = onPress,
        shadowEnabled = shadowEnabled,
        shadowElevation = shadowElevation,
        shadowShapeRadius = shadowShapeRadius,
    )
}

/**
 * 数字/符号面板的返回键：逻辑是 `onKeyPress("abc")`。
 * 手势可配置 label，未配置时显示返回图标。
 */
@Composable
fun PanelBackCell(
    env: QwertyRowEnv,
    modifier: Modifier = Modifier,
    id: String = "back",
) {
    val gesture = KeysConfigHelper.getGestureFor(env.section, id, env.isAsciiMode)
    // An empty or missing tap label counts as unconfigured, so the back arrow icon is shown
    // instead of a blank key.
    val customLabel = gesture?.tap?.label?.takeIf { it.isNotEmpty() }

    if (customLabel != null) {
        // The tap and press-down actions send "abc", the same as the icon branch below, so both
        // branches must be changed together.
        KeyButton(
            label = customLabel,
            onClick = { env.onKeyPress("abc") },
            backgroundColor = env.specialKeyBackgroundColor,
            textColor = env.specialKeyTextColor,
            modifier = modifier,
            fontSize = env.ctrlFontSize,
            onPressDown = { env.onKeyPressDown?.invoke("abc") },
            shadowEnabled = env.shadowEnabled,
            shadowElevation = env.shadowElevation,
            shadowShapeRadius = env.shadowShapeRadius,
        )
        // Returning here makes sure only one button is composed: the text button when a label is
        // configured, otherwise the icon button.
        return
    }

    // AutoMirrored flips the arrow in right-to-left layouts.
    val arrowIcon = rememberVectorPainter(Icons.AutoMirrored.Filled.ArrowBack)
    // The icon has no text, so it gets a content description for accessibility. The text branch
    // above has none.
    IconKeyButton(
        iconPainter = arrowIcon,
        onClick = { env.onKeyPress("abc") },
        backgroundColor = env.specialKeyBackgroundColor,
        iconTintColor = env.specialKeyTextColor,
        modifier = modifier,
        onPressDown = { env.onKeyPressDown?.invoke("abc") },
        shadowEnabled = env.shadowEnabled,
        shadowElevation = env.shadowElevation,
        shadowShapeRadius = env.shadowShapeRadius,
        contentDescription = tr(R.string.s_fanhuizimujianpan),
    )
}
