/*
 * Adapts a key function that takes an index and an item into a key lookup by index over a fixed
 * list.
 */
package com.brivotor.app.ui.screens

internal class IndexedItemKeyLookup<Item>(
    private val key: (Int, Item) -> Any,
    private val items: List<Item>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
