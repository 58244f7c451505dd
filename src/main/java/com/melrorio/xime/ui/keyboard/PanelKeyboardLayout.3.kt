package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.melrorio.xime.settings.KeysConfigHelper
import com.melrorio.xime.settings.PanelLayoutConfig

/**
 * 列布局（`columns=true`）且 [backKeyOnLeft] 为 false 时：若 [PanelLayoutConfig.left] 最底一项为单键，且 [PanelLayoutConfig.rows]
 * 最后一行非空，则把该键与末行首键互换；其余情况原样返回。
 */
private fun mirrorColumnsForEntryPosition(
    layout: PanelLayoutConfig,
    backKeyOnLeft: Boolean,
): PanelLayoutConfig {
    if (backKeyOnLeft || !layout.columns) return layout
    // Build new lists so the passed layout stays unchanged; only the copy carries the swap.
    val left0 = layout.left.toMutableList()
    val rows0 = layout.rows.toMutableList()
    val l = left0.lastOrNull() ?: return layout
    val r = rows0.lastOrNull() ?: return layout
    // An empty last row has no first key to swap, and removeAt(0) would throw.
    if (r.isEmpty()) return layout
    // A bottom entry with several keys is left as is.
    if (l.size == 1) {
        // Swap the left column's bottom key with the last row's first key: left ending [X] and
        // last row [A, B] become [A] and [X, B]. The row is removed and re-added, so the row count
        // is unchanged.
        val lastRow = rows0.removeLast().toMutableList()
        val a = lastRow.removeAt(0)
        left0.removeLast()
        left0.add(listOf(a))
        lastRow.add(0, l.single())
        rows0.add(lastRow)
        return layout.copy(rows = rows0, left = left0)
    }
    return layout
}

/**
 * 面板内一行按键：自左起排列，各键按 [panelKeyWeight] 的权重分配行宽。
 */
@Composable
private fun PanelRow(
    ids: List<String>,
    env: QwertyRowEnv,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        for (id in ids) {
            PanelKeyCell(id = id, env = env, modifier = Modifier.weight(panelKeyWeight(id, env.section)))
        }
    }
}

/**
 * 面板按键宽度（行内权重份数，非绝对宽度）。
 * 取按键绑定的 width，未配置或不大于 0 时为 1。
 */
private fun panelKeyWeight(id: String, section: String): Float {
    val gesture = KeysConfigHelper.getGestureFor(section, id)
    // A key of width 2 beside two default keys takes half the row.
    return gesture?.width?.takeIf { it > 0f } ?: 1f
}

/**
 * 面板内单个按键：功能键交给 [FunctionKeyCell]，其余按绑定的 tap 动作或文本处理。
 */
@Composable
private fun PanelKeyCell(
    id: String,
    env: QwertyRowEnv,
    modifier: Modifier = Modifier,
) {
    if (id in KeysConfigHelper.FUNCTION_KEY_IDS) {
        FunctionKeyCell(id, env, modifier)
        return
    }

    val gesture = KeysConfigHelper.getGestureFor(env.section, id, env.isAsciiMode)
    // An empty or missing tap value falls back to the key id, which is both label and committed
    // text.
    val commit = gesture?.tap?.value?.takeIf { it.isNotEmpty() } ?: id
    KeyButton(
        text = commit,
        onClick = {
            dispatchKeyActionOrPress(
                gesture?.tap,
                commit,
                env.onKeyPress,
                env.onCommitText,
                env.onGestureAction,
            )
        },
        backgroundColor = env.keyBackgroundColor,
        textColor = env.keyTextColor,
        modifier = modifier,
            fontSize = env.fontSize,
           onPress = {
               env.onKeyPressDown?.invoke(commit)
           },
        shadowEnabled = env.shadowEnabled,
        shadowElevation = env.shadowElevation,
        shadowShapeRadius = env.shadowShapeRadius,
    )
}
