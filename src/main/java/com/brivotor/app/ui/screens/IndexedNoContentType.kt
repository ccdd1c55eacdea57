/*
 * A lookup by index that always returns null as the content type, although an index outside items
 * still throws from the list access.
 */
package com.brivotor.app.ui.screens

internal class IndexedNoContentType<Item>(
    private val items: List<Item>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is still looked up, but no content type is given.
        items[index]
        return null
    }
}
