/*
 * Turns an item key function into a key lookup by index over a fixed list.
 */
package com.brivotor.app.ui.screens

internal class ItemKeyLookup<Item>(
    private val key: (Item) -> Any,
    private val items: List<Item>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
