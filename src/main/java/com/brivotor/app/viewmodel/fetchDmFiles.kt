/*
 * Runs fanOutFilter with the has=file filter over the given conversations, perLim limiting each
 * conversation.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChatMessage
import com.brivotor.app.model.DmConversation

suspend fun fetchDmFiles(perLim: Int, targetConvos: List<DmConversation>, model: AppViewModel): List<ChatMessage> {
    return fanOutFilter(targetConvos, model, "has=file", perLim)
}
