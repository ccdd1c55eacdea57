/*
 * Orders chat messages by ascending id, so lower ids sort earlier.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChatMessage

class ChatMessageIdAscending : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.id, b.id)
}
