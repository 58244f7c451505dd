/*
 * Feeds plugin events to the script callback one at a time, in arrival order, until the channel
 * closes.
 */
package com.melrorio.xime.plugin.core.js

import kotlinx.coroutines.channels.Channel

internal suspend fun JsScriptRuntime.consumePluginEvents(channel: Channel<PluginEvent>) {
    for (event in channel) {
        invokeEventCallback(event)
    }
}
