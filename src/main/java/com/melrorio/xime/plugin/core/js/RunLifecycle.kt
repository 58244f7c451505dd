/*
 * Calls a lifecycle hook through slotExpr with empty arguments, drops the first evaluation's value
 * and returns the read's.
 */
package com.melrorio.xime.plugin.core.js

/**
 * 调用生命周期方法 [name]：先把异步结果写入 stash，再用第二次求值读出。
 */
internal suspend fun JsScriptRuntime.runLifecycle(name: String): Any? {
    engine.evaluate<Any?>(asyncStashExpr(slotExpr(name, "")), entryScript)
    return engine.evaluate<Any?>(asyncReadExpr(), entryScript)
}
