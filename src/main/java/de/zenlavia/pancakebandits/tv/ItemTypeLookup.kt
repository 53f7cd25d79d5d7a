/*
 * Turns a per-item content-type function into an index lookup, possibly returning null.
 */
package de.zenlavia.pancakebandits.tv

internal class ItemTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
