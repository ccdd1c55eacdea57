/*
 * Supplies lazy-list content types; it always returns null, so every message shares one type.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ChatMessage

internal class ChatMessageContentType(
    private val items: List<ChatMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]

        return null
    }
}
