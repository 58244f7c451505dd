/*
 * Converts a value from a lifecycle evaluation through the engine's registered type converters,
 * from its detected instance type to nullable Any.
 */
package com.melrorio.xime.plugin.core.js

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

/** 生命周期求值结果的类型转换 */
internal class LifecycleConverterA(
    private val engine: QuickJs,
) : (Any) -> Any? {
    override fun invoke(value: Any): Any? = engine.typeConverters.convert(
        value,
        typeOfInstance(engine.typeConverters, value),
        typeOf<Any?>(),
    )
}
