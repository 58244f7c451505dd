package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melrorio.xime.ui.isTablet

/** 横屏分栏：每行拆成左右两半，分别放入两侧的列中。 */
@Composable
private fun RowsPanelSplitContent(
    rows: List<List<String>>,
    env: QwertyRowEnv,
    modifier: Modifier = Modifier
) {
    // Weights 0.42 + 0.16 + 0.42 sum to 1, so the two panels and the gap split the width left
    // after the horizontal padding.
    Row(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = if (isTablet()) 16.dp else 4.dp, vertical = 2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 左侧面板：42% 宽度
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .weight(0.42f)
                .padding(start = 4.dp),
        ) {
            // Each row takes weight 1f, so N rows share the column height equally; both columns
            // loop over the same rows, which keeps row i level on both sides.
            rows.forEach { row ->
                val (primary, _) = splitRowForLandscape(row)
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                    PanelRow(primary, env, Modifier.fillMaxWidth())
                }
            }
        }
        // 中间留白：16%
        Spacer(Modifier.weight(0.16f))
        // 右侧面板：42% 宽度
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .weight(0.42f)
                .padding(end = 4.dp),
        ) {
            // Must keep the left column's order so each right half lines up with its left half.
            rows.forEach { row ->
                val (_, secondary) = splitRowForLandscape(row)
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                    PanelRow(secondary, env, Modifier.fillMaxWidth())
                }
            }
        }
    }
}
