/*
 * Adapts an item-based key function to index lookup over a fixed list.
 */
package com.brivotor.app.ui.components

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
