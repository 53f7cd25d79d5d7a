package de.zenlavia.pancakebandits.tv

/**
 * Ignores its argument and always returns null, whatever the item.
 */
internal object NullItemKey : (Any?) -> Any? {
        override fun invoke(p1: Any?): Any? = null
    }
