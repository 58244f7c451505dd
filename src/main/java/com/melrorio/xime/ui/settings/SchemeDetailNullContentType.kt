package com.melrorio.xime.ui.settings

/**
 * Default content type for the version list items: always null.
 */
object SchemeDetailNullContentType : (Any?) -> Any? {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?) = null
}
