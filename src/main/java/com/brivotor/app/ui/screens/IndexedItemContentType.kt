/*
 * Always yields null, but the item lookup still throws for an index outside items.
 */
package com.brivotor.app.ui.screens

/** Reads the item at the index and gives no content type. */
private class IndexedItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
