// STAND-IN, not the real model: the trained "ochwpro" handwriting model comes from the maker's server and
// can't be had here. This writes a tiny one in its place (ochwpro.onnx + char_index.json): a single MatMul
// whose columns are the engine's own raster features (HandwritingEngine.features) of a few simple
// characters drawn from the stroke outlines below, so its output is the cosine likeness of the written
// strokes to each character. `install(dir)` puts both files into a model folder (tests; the market
// stand-in's "ochwpro" package).
package com.melrorio.xime.stubs.handwriting

import com.melrorio.xime.handwriting.HandwritingEngine
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

object OchwproStandIn {
    private fun l(vararg xy: Float) = xy.toList().chunked(2).map { it[0] to it[1] }

    /** Each character's strokes in a unit box, in writing order. */
    val CHARS: Map<String, List<List<Pair<Float, Float>>>> = linkedMapOf(
        "一" to listOf(l(.1f, .5f, .9f, .5f)),
        "二" to listOf(l(.25f, .3f, .75f, .3f), l(.1f, .7f, .9f, .7f)),
        "三" to listOf(l(.2f, .2f, .8f, .2f), l(.3f, .5f, .7f, .5f), l(.1f, .8f, .9f, .8f)),
        "十" to listOf(l(.1f, .45f, .9f, .45f), l(.5f, .1f, .5f, .9f)),
        "丁" to listOf(l(.1f, .2f, .9f, .2f), l(.5f, .2f, .5f, .9f, .4f, .85f)),
        "人" to listOf(l(.5f, .1f, .45f, .5f, .1f, .9f), l(.5f, .45f, .9f, .9f)),
        "大" to listOf(l(.1f, .35f, .9f, .35f), l(.5f, .1f, .45f, .55f, .1f, .9f), l(.5f, .5f, .9f, .9f)),
        "口" to listOf(l(.2f, .2f, .2f, .8f), l(.2f, .2f, .8f, .2f, .8f, .8f), l(.2f, .8f, .8f, .8f)),
        "日" to listOf(l(.25f, .1f, .25f, .9f), l(.25f, .1f, .75f, .1f, .75f, .9f), l(.25f, .5f, .75f, .5f), l(.25f, .9f, .75f, .9f)),
        "中" to listOf(l(.15f, .3f, .15f, .7f), l(.15f, .3f, .85f, .3f, .85f, .7f), l(.15f, .7f, .85f, .7f), l(.5f, .05f, .5f, .95f)),
        "工" to listOf(l(.2f, .15f, .8f, .15f), l(.5f, .15f, .5f, .85f), l(.1f, .85f, .9f, .85f)),
        "王" to listOf(l(.2f, .15f, .8f, .15f), l(.25f, .5f, .75f, .5f), l(.5f, .15f, .5f, .85f), l(.1f, .85f, .9f, .85f)),
        "山" to listOf(l(.5f, .1f, .5f, .85f), l(.15f, .4f, .15f, .85f, .85f, .85f), l(.85f, .4f, .85f, .85f)),
    )

    fun install(dir: File) {
        dir.mkdirs()
        val feats = CHARS.values.map { HandwritingEngine.features(it) }
        val n = feats[0].size
        // W is n rows (features) by K columns (characters).
        File(dir, "ochwpro.onnx").writeBytes(matMulModel(Array(n) { r -> FloatArray(feats.size) { feats[it][r] } }))
        File(dir, "char_index.json").writeText(
            CHARS.keys.withIndex().joinToString(",", "{", "}") { (i, c) -> "\"$c\":$i" })
    }

    // ONNX is protobuf: the few messages needed, by field number (onnx.proto3).
    private fun varint(v: Long): ByteArray {
        val out = ArrayList<Byte>()
        var x = v
        while (x and 0x7FL.inv() != 0L) { out += ((x and 0x7F) or 0x80).toByte(); x = x ushr 7 }
        out += x.toByte()
        return out.toByteArray()
    }
    private fun i(f: Int, v: Long) = varint(f.toLong() shl 3) + varint(v)
    private fun b(f: Int, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0), ByteArray::plus)
        return varint((f.toLong() shl 3) or 2) + varint(body.size.toLong()) + body
    }
    private fun s(f: Int, v: String) = b(f, v.toByteArray())

    /** y[1,K] = x[1,N] · W[N,K]: IR 8, opset 17. */
    private fun matMulModel(w: Array<FloatArray>): ByteArray {
        val n = w.size.toLong()
        val k = w[0].size.toLong()
        val raw = ByteBuffer.allocate(4 * w.size * w[0].size).order(ByteOrder.LITTLE_ENDIAN)
        w.forEach { row -> row.forEach { raw.putFloat(it) } }
        // TensorProto{dims 1, data_type 2 (FLOAT = 1), name 8, raw_data 9}
        val weights = b(5, i(1, n), i(1, k), i(2, 1), s(8, "W"), b(9, raw.array()))
        // ValueInfoProto{name 1, type 2 = TypeProto{tensor_type 1 = {elem_type 1, shape 2 = {dim 1 = {dim_value 1}}}}}
        fun io(f: Int, name: String, vararg dims: Long) =
            b(f, s(1, name), b(2, b(1, i(1, 1), b(2, *dims.map { b(1, i(1, it)) }.toTypedArray()))))
        // NodeProto{input 1, output 2, op_type 4}
        val node = b(1, s(1, "x"), s(1, "W"), s(2, "y"), s(4, "MatMul"))
        val graph = b(7, node, s(2, "ochwpro-stand-in"), weights, io(11, "x", 1, n), io(12, "y", 1, k))
        // ModelProto{ir_version 1, producer_name 2, graph 7, opset_import 8 = {version 2}}
        return i(1, 8) + s(2, "xime-stand-in") + graph + b(8, i(2, 17))
    }

    @JvmStatic
    fun main(args: Array<String>) = install(File(args.firstOrNull() ?: "ochwpro"))
}
