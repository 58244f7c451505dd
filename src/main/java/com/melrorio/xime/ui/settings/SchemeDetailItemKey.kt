package com.melrorio.xime.ui.settings

class SchemeDetailItemKey(
    private val key: kotlin.jvm.functions.Function1<Any?, Any>,
    private val items: List<Any?>,
) : kotlin.jvm.functions.Function1<Int, Any> {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; key receives the raw element.
     */
    override fun invoke(index: Int) = key(items[index])
}
