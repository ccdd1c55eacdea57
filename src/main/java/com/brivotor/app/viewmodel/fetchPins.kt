/*
 * Runs fanOutFilter with the pinned=1 filter over the given conversations, perLim limiting each
 * conversation.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChatMessage
import com.brivotor.app.model.DmConversation

suspend fun fetchDmPins(perLim: Int, targetConvos: List<DmConversation>, model: AppViewModel): List<ChatMessage> {
    return fanOutFilter(targetConvos, model, "pinned=1", perLim)
}

/* Loads up to 50 pinned messages for a server through fetchFilter. */
internal suspend fun AppViewModel.fetchServerPins(srvId: Int): List<ChatMessage> =
    fetchFilter(srvId, "pinned=1", 50)
