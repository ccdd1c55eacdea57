/*
 * Fetches filtered messages from all conversations concurrently, merges them, drops duplicates and
 * sorts by id, highest first.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChatMessage
import com.brivotor.app.model.DmConversation
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun fanOutFilter(
    targetConvos: List<DmConversation>,
    model: AppViewModel,
    param: String,
    perConvoLimit: Int
): List<ChatMessage> = coroutineScope {
    val deferred = targetConvos.map { convo ->
        async {
            model.fetchConvoFilter(convo.conversationId, convo.title, param, perConvoLimit)
        }
    }
    val allMessages = mutableListOf<ChatMessage>()
    // A failing fetch cancels the others and its exception propagates from here.
    for (d in deferred) allMessages.addAll(d.await())

    val seen = HashSet<String>()
    val unique = mutableListOf<ChatMessage>()
    for (m in allMessages) {
        // Equal ids in different conversations stay distinct; repeats within one conversation keep
        // the first.
        val key = "${m.conversationId}_${m.id}"
        if (seen.add(key)) unique.add(m)
    }
    unique.sortedByDescending { it.id }
}
