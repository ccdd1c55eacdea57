/*
 * Adapts a per-item key function to an index-based one; indexes outside items throw.
 */
package com.brivotor.app.ui.screens

/** Maps an index to the key of the item at that index. */
internal class MemberItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
