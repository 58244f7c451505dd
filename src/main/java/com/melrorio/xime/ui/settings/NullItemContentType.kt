package com.melrorio.xime.ui.settings

/**
 * Content type function that gives every item a null content type, whatever the item.
 */
object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
