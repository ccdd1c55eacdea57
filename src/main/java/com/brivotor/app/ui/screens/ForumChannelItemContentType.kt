/*
 * Turns a content-type function over forum thread items into a lookup by list index, which may
 * return null.
 */
package com.brivotor.app.ui.screens

internal class ForumChannelItemContentType(
    private val contentType: (com.brivotor.app.model.ForumThreadItem) -> Any?,
    private val items: List<com.brivotor.app.model.ForumThreadItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = this.contentType(this.items[index])
}
