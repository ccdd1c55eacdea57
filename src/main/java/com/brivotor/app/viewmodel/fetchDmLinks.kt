/*
 * Runs fanOutFilter with the has=link filter over the given conversations, perLim limiting each
 * conversation.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChatMessage
import com.brivotor.app.model.DmConversation

suspend fun fetchDmLinks(perLim: Int, targetConvos: List<DmConversation>, model: AppViewModel): List<ChatMessage> {
    return fanOutFilter(targetConvos, model, "has=link", perLim)
}
