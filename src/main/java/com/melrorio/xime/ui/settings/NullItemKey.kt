package com.melrorio.xime.ui.settings

/**
 * Key function that gives every item a null key, whatever the item.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
