/*
 * Supplies lazy-list content types; it always returns null, so every message shares one type.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ChatMessage

internal class ChatMessageContentType(
    private val items: List<ChatMessage>,
) : (Int) -> Any? {
    override fun invoke(src_index: Int): Any? {
        val msg = items[src_index]

        return null
    }
}
