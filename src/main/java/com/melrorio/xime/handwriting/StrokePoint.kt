package com.melrorio.xime.handwriting

/** One touch point of a stroke; [timeMs] orders strokes in time (the gaps between them). */
data class StrokePoint(val x: Float, val y: Float, val timeMs: Long = System.currentTimeMillis())
