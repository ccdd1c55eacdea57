/*
 * Sorts chat messages from highest to lowest id by reversing compareValues' arguments.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChatMessage

class ChatMessageIdDescending : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(b.id, a.id)
}
