package com.melrorio.xime.handwriting

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.melrorio.xime.ui.settings.renderStroke

/** Draws the finished [segmentStrokes] and the stroke being written in [strokeColor]. */
fun renderStrokes(drawScope: DrawScope, segmentStrokes: List<List<StrokePoint>>, currentStroke: List<StrokePoint>, strokeColor: Color) {
    val width = with(drawScope) { 5.dp.toPx() }
    (segmentStrokes + listOf(currentStroke)).forEach { renderStroke(drawScope, strokeColor, width, it) }
}
