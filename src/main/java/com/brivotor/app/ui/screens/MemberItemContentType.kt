/*
 * Adapts a per-item content-type function to index lookup; an index outside items throws before
 * contentType is called.
 */
package com.brivotor.app.ui.screens

/** Maps an index to the content type of the item at that index. */
internal class MemberItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
