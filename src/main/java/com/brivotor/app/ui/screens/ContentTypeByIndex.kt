/*
 * Maps an index to its item's content type, which may be null.
 */
package com.brivotor.app.ui.screens

class ContentTypeByIndex(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
