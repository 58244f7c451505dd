/*
 * Evaluates the given bootstrap code in the runtime's engine under the fixed script name
 * _bootstrap.js and returns the resulting value.
 */
package com.melrorio.xime.plugin.core.js

/** bootstrap 求值详细执行 */
internal class BootstrapEvaluation(
    private val runtime: JsScriptRuntime,
    private val code: String,
) {
    suspend fun execute(): Any? {
        return runtime.engine.evaluate<Any?>(code, "_bootstrap.js")
    }
}
