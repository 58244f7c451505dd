/*
 * Holds a suspend block and runs it with the caller's coroutine scope as its receiver.
 */
package com.melrorio.xime.service

import kotlinx.coroutines.CoroutineScope

internal class RunPostRimeJob(
    private val block: suspend CoroutineScope.() -> Unit
) {
    suspend fun run(scope: CoroutineScope) {
        scope.block()
    }
}
