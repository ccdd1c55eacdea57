/*
 * Gives every index a null content type, so a lazy list treats all items as one type.
 */
package com.brivotor.app.ui.components

class ItemsIndexedContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Items have no content type; the lookup only checks the index
        items[index]
        return null
    }
}
