/*
 * Evaluates a callback expression in the runtime's engine under the runtime's entry script name
 * and returns the raw result.
 */
package com.melrorio.xime.plugin.core.js

/** 回调求值详细执行 */
internal class EventCallbackEvaluation(
    private val runtime: JsScriptRuntime,
    private val expr: String,
) {
    suspend fun execute(): Any? {
        return runtime.engine.evaluate<Any?>(expr, runtime.entryScript)
    }
}
