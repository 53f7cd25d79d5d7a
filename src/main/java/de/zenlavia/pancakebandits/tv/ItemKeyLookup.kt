/*
 * Adapts a per-item key function into an index-based lookup over items.
 */
package de.zenlavia.pancakebandits.tv

internal class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
