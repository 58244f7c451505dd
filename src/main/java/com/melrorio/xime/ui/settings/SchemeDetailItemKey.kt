/*
 * Maps a list index to the key of its item.
 */
package com.melrorio.xime.ui.settings

class SchemeDetailItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
