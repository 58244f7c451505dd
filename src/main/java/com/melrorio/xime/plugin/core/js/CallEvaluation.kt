/*
 * Evaluates one expression against the runtime's entry script and returns whatever the engine
 * yields.
 */
package com.melrorio.xime.plugin.core.js

internal class CallEvaluation(
    private val runtime: JsScriptRuntime,
    private val expr: String,
) {
    suspend operator fun invoke(): Any? {
        return runtime.engine.evaluate<Any?>(expr, runtime.entryScript)
    }
}
