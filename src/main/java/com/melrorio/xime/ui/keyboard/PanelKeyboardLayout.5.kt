package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.xime.settings.PanelLayoutConfig

/**
 * 三栏式面板键盘布局。纯数据驱动——
 * 列内容由 [PanelLayoutConfig] 决定（rows + left + right）。
 *
 * 结构（由外到内）：
 *  - Row
 *    - Left：Column([pillars...], [singleFaceKey])。pillars 是所有非末尾的 left 列，
 *            依次竖向排列（用胶囊键）；末尾列只含一个键时渲染为单 face 键。
 *    - Center：Column([主面板行1], [主面板行2], ...)——每行是 PanelRow。
 *    - Right：Column([singleFaceKey], ...)——每行的首个键，按行顺序追加。
 */
@Composable
private fun ColumnsPanelContent(
    layout: PanelLayoutConfig,
    env: QwertyRowEnv,
    modifier: Modifier = Modifier,
) {
    // Column weights 0.8 : 3.4 : 0.8 give each side column 16% of the width left after the 2.dp
    // gaps, and the centre 68%.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // ── 左侧：pillar 区 + 单键行 ───────────────
        //
        // 两区分别定权重:
        //   • pillar 区(Column weight=3f):加上按键视觉内边距
        //   • 单键行(Row weight=1f)
        Column(
            modifier = Modifier
                .weight(0.8f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The last left column never becomes a pillar. It is rendered only if it holds exactly
            // one id. With zero or several ids it is dropped and the single-key row stays empty.
            val pillars = layout.left.dropLast(1)
            val singleKeyId = layout.left.lastOrNull()?.singleOrNull()
            // ── pillar 区:各 pillar 等分高度,首键与末键构成一条连续的键带 ──
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(3f)
                    .padding(LocalKeyVisualPadding.current),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Each pillar gets an equal share of the pillar area, and its keys split that
                // share equally. So a key in a 2-key pillar is twice as tall as one in a 4-key
                // pillar.
                pillars.forEachIndexed { colIdx, ids ->
                    Column(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        ids.forEachIndexed { kIdx, id ->
                            val onClick = remember(env, id) { { env.onKeyPress(id) } }
                            val onPressDown: () -> Unit = remember(env, id) { { env.onKeyPressDown?.invoke(id) } }
                            // Only the first key of the first pillar and the last key of the last
                            // pillar mark the band ends. A lone pillar with one key is both start
                            // and end.
                            val isFirst = colIdx == 0 && kIdx == 0
                            val isLast = colIdx == pillars.lastIndex && kIdx == ids.lastIndex
                            OperatorPillarKey(
                                id = id,
                                onClick = onClick,
                                keyBackgroundColor = env.keyBackgroundColor,
                                keyTextColor = env.keyTextColor,
                                modifier = Modifier.weight(1f),
                                onPressDown = onPressDown,
                                isBandStart = isFirst,
                                isBandEnd = isLast,
                                labelFontSize = 18.sp,
                                shadowEnabled = env.shadowEnabled,
                                shadowElevation = env.shadowElevation,
                                shadowShapeRadius = env.shadowShapeRadius,
                            )
                        }
                    }
                }
            }
            // ── 单键行:fillMaxWidth + weight(1f) ──
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                singleKeyId?.let { PanelKeyCell(id = it, env = env, modifier = Modifier.weight(1f)) }
            }
        }

        // ── 中央：每行 = 主面板行，各行均分总高 ──
        Column(
            modifier = Modifier.weight(3.4f).fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Every row takes an equal share of the centre height, however many keys it has.
            for (ids in layout.rows) {
                PanelRow(ids, env, Modifier.fillMaxWidth().weight(1f))
            }
        }

        // ── 右侧：每行取首个键，按行顺序追加 ────────────────────────
        Column(
            modifier = Modifier.weight(0.8f).fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            for (ids in layout.right) {
                // An empty right column renders nothing and takes no height, so the remaining keys
                // share it. Ids after the first are ignored.
                ids.firstOrNull()?.let {
                    PanelKeyCell(id = it, env = env, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
