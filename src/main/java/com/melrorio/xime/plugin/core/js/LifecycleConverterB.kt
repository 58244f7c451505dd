/*
 * Converts a value through the engine's type converters from its detected instance type to
 * nullable Any, using the same logic as LifecycleConverterA.
 */
package com.melrorio.xime.plugin.core.js

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

/** 生命周期第二次求值结果的类型转换 */
internal class LifecycleConverterB(
    private val engine: QuickJs,
) : (Any) -> Any? {
    override fun invoke(value: Any): Any? = engine.typeConverters.convert(
        value,
        typeOfInstance(engine.typeConverters, value),
        typeOf<Any?>(),
    )
}
