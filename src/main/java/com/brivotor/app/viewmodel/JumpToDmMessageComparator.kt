/*
 * Orders chat messages by ascending id, so smaller ids come first.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChatMessage

class JumpToDmMessageComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.id, b.id)
}
