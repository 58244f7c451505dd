package com.melrorio.xime.handwriting

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import com.melrorio.xime.model.ModelStorage
import com.melrorio.xime.util.FileLogger
import java.io.File
import java.nio.FloatBuffer
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The "ochwpro" handwriting model run with ONNX Runtime: ochwpro.onnx takes the strokes drawn into a
 * [GRID]×[GRID] raster ([features], shape [1, GRID²]) and gives one score per character ([1, N]);
 * char_index.json maps each character to its index in that output.
 */
object HandwritingEngine {
    private const val TAG = "HandwritingEngine"
    const val GRID = 16
    private var session: OrtSession? = null
    private var chars: List<String> = emptyList()

    /** Loads the model from ModelStorage's "ochwpro" folder once; false while it is missing or broken. */
    @Synchronized
    fun initialize(context: Context): Boolean {
        if (session != null) return true
        val dir = ModelStorage.getModelDir(context, "ochwpro")
        val model = File(dir, "ochwpro.onnx")
        val index = File(dir, "char_index.json")
        if (!model.exists() || !index.exists()) return false
        return runCatching {
            val byIndex = Json.parseToJsonElement(index.readText()).jsonObject.entries
                .associate { (char, i) -> i.jsonPrimitive.int to char }
            chars = List(byIndex.size) { byIndex.getValue(it) }
            val env = OrtEnvironment.getEnvironment()
            session = OrtSession.SessionOptions().use { env.createSession(model.path, it) }
            true
        }.getOrElse { FileLogger.e(TAG, "model load failed", it); false }
    }

    /** The [topK] best characters for strokes of (x, y) points, best first; empty before [initialize]. */
    @Synchronized
    fun predict(strokes: List<List<Pair<Float, Float>>>, topK: Int): List<HandwritingCandidate> {
        val s = session ?: return emptyList()
        val x = features(strokes)
        val env = OrtEnvironment.getEnvironment()
        val scores = OnnxTensor.createTensor(env, FloatBuffer.wrap(x), longArrayOf(1, x.size.toLong())).use { t ->
            s.run(mapOf(s.inputNames.first() to t)).use {
                @Suppress("UNCHECKED_CAST")
                (it[0].value as Array<FloatArray>)[0]
            }
        }
        return scores.indices.sortedByDescending { scores[it] }.take(topK)
            .map { HandwritingCandidate(chars[it], scores[it]) }
    }

    /**
     * The strokes scaled into the raster by their bounding box (aspect kept, centred) and drawn with a
     * soft one-cell edge, as a unit-length vector: the same writing at any size or place gives the same one.
     */
    fun features(strokes: List<List<Pair<Float, Float>>>): FloatArray {
        val grid = FloatArray(GRID * GRID)
        val pts = strokes.flatten()
        if (pts.isEmpty()) return grid
        val minX = pts.minOf { it.first }
        val minY = pts.minOf { it.second }
        val w = pts.maxOf { it.first } - minX
        val h = pts.maxOf { it.second } - minY
        val side = maxOf(w, h, 1e-3f)
        val k = (GRID - 1) / side
        fun cell(p: Pair<Float, Float>) = ((p.first - minX + (side - w) / 2) * k) to ((p.second - minY + (side - h) / 2) * k)
        fun plot(x: Float, y: Float) {
            val cx = Math.round(x); val cy = Math.round(y)
            for (dy in -1..1) for (dx in -1..1) {
                val gx = cx + dx; val gy = cy + dy
                if (gx !in 0 until GRID || gy !in 0 until GRID) continue
                val v = if (dx == 0 && dy == 0) 1f else if (dx == 0 || dy == 0) 0.5f else 0.25f
                grid[gy * GRID + gx] = maxOf(grid[gy * GRID + gx], v)
            }
        }
        for (stroke in strokes) {
            val cells = stroke.map(::cell)
            cells.firstOrNull()?.let { plot(it.first, it.second) }
            cells.zipWithNext { (x0, y0), (x1, y1) ->
                val n = maxOf(1, (maxOf(Math.abs(x1 - x0), Math.abs(y1 - y0)) * 2).toInt())
                for (i in 1..n) plot(x0 + (x1 - x0) * i / n, y0 + (y1 - y0) * i / n)
            }
        }
        val norm = sqrt(grid.sumOf { it * it.toDouble() }).toFloat()
        for (i in grid.indices) grid[i] /= norm
        return grid
    }
}
