/*
 * Runs fanOutFilter with a fixed after= cutoff filter over the given conversations, perLim
 * limiting each conversation.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChatMessage
import com.brivotor.app.model.DmConversation

suspend fun fetchDmRecent(perLim: Int, targetConvos: List<DmConversation>, model: AppViewModel): List<ChatMessage> {
    return fanOutFilter(targetConvos, model, "after=2020-01-01", perLim)
}

/* Loads up to 50 server messages through fetchFilter, using a fixed date-bound filter. */
internal suspend fun AppViewModel.fetchServerRecent(srvId: Int): List<ChatMessage> =
    fetchFilter(srvId, "after=2020-01-01", 50)
