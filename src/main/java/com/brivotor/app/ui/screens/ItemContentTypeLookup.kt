/*
 * Turns an item content-type function into a lookup by index over a fixed list of items.
 */
package com.brivotor.app.ui.screens

internal class ItemContentTypeLookup<Item>(
    private val contentType: (Item) -> Any?,
    private val items: List<Item>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
