/*
 * Runs an async call in two evaluations against the entry script: the first stashes the
 * invocation's result, and the second reads it back.
 */
package com.melrorio.xime.plugin.core.js

internal class AsyncCallEvaluation(
    private val runtime: JsScriptRuntime,
    private val invokeExpr: String,
) {
    suspend operator fun invoke(): Any? {
        val js = runtime.engine
        js.evaluate<Any?>(runtime.asyncStashExpr(invokeExpr), runtime.entryScript)
        return js.evaluate<Any?>(runtime.asyncReadExpr(), runtime.entryScript)
    }
}
