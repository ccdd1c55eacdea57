/*
 * Gives a lazy grid a content-type lookup over the same indexed items list.
 */
package com.brivotor.app.ui.components

internal class EmojiPickerContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Every cell shares the same (null) content type; the item is still read.
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
