package com.melrorio.xime.ui.settings

/** Returns the content type of the item at the given index. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The item is looked up on each call; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
