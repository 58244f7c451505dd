package com.melrorio.xime.ui.settings

/** Returns the key of the item at the given index. */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The item is looked up on each call; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
