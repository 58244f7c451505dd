package com.melrorio.xime.handwriting.capture

import kotlinx.serialization.Serializable

/** A point of a captured stroke, [t] in ms from the sample's first point. */
@Serializable
data class StrokePointMs(val x: Float, val y: Float, val t: Long)

/** A labelled handwriting sample for training: the canvas size in px, the strokes, and what the model read. */
@Serializable
data class HandwritingSample(
    val target: String,
    val width: Float,
    val height: Float,
    val strokes: List<List<StrokePointMs>>,
    val predicted: String?,
    val predictedScore: Float?,
)
