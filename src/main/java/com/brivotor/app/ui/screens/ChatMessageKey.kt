/*
 * Supplies lazy-list item keys by passing each index and its message to key.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ChatMessage

internal class ChatMessageKey(
    private val key: (Int, ChatMessage) -> Any,
    private val items: List<ChatMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
