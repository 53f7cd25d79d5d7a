/*
 * Passed as the content-type lookup for the side panel's kroko list.
 */
package de.zenlavia.pancakebandits.tv

/**
 * Ignores its argument and always returns null, whatever the item.
 */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
