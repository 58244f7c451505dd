/*
 * Converts a value to Any? through the engine's type converters, using the source type inferred
 * from the instance itself.
 */
package com.melrorio.xime.plugin.core.js

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

internal class JsScriptRuntimeHasMethodConverter(
    private val js: QuickJs,
) : (Any) -> Any? {
    override fun invoke(it: Any): Any? = js.typeConverters.convert(it, typeOfInstance(js.typeConverters, it), typeOf<Any?>())
}
