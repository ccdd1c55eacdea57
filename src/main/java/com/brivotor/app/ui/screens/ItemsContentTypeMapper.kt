/*
 * Does the same index-to-item adaptation as ItemsKeyMapper, but for the content-type function, and
 * holds the whole list.
 */
package com.brivotor.app.ui.screens

// Maps a lazy item index to the content type produced by the
// `contentType` lambda passed to items(contentType = ...).
class ItemsContentTypeMapper(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    /**
     * Because of operator, callers can write mapper(3); with items [a, b, c, d] this returns
     * contentType(d).
     */
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
