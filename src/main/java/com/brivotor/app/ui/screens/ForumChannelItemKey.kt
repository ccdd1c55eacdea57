/*
 * Turns a key function over forum thread items into a key lookup by list index.
 */
package com.brivotor.app.ui.screens

internal class ForumChannelItemKey(
    private val key: (com.brivotor.app.model.ForumThreadItem) -> Any,
    private val items: List<com.brivotor.app.model.ForumThreadItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = this.key(this.items[index])
}
