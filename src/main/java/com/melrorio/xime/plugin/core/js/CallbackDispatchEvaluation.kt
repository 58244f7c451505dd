/*
 * Evaluates the given expression once against the runtime's entry script and returns the engine's
 * raw result.
 */
package com.melrorio.xime.plugin.core.js

internal class CallbackDispatchEvaluation(
    private val runtime: JsScriptRuntime,
    private val expr: String,
) {
    suspend operator fun invoke(): Any? {
        return runtime.engine.evaluate<Any?>(expr, runtime.entryScript)
    }
}
