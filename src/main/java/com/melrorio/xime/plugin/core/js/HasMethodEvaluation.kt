/*
 * Evaluates the guard expression built for path in the engine, under the entry script's filename.
 */
package com.melrorio.xime.plugin.core.js

internal suspend fun JsScriptRuntime.hasMethodEvaluation(path: String): Any? {
    return engine.evaluate<Any?>(functionGuardExpr(path), filename = entryScript)
}
