/*
 * Maps a list index to the content type of its item.
 */
package com.melrorio.xime.ui.settings

class SchemeDetailItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
