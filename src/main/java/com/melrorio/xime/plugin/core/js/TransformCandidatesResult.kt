package com.melrorio.xime.plugin.core.js

/**
 * 对 [expr] 求值，结果转为 [Any]（可为 null）。
 */
internal suspend fun JsScriptRuntime.transformCandidatesResult(expr: String): Any? =
    engine.evaluate<Any?>(expr, entryScript)
