/*
 * Gathers video messages from the given DM conversations by delegating to fanOutFilter with the
 * has=video filter.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChatMessage
import com.brivotor.app.model.DmConversation

internal suspend fun fetchDmVideos(targetConvos: List<DmConversation>, model: AppViewModel): List<ChatMessage> {
    // One conversation gets up to 30 results, while several conversations get 12 each.
    val perConvoDmLimit = if (targetConvos.size == 1) 30 else 12
    return fanOutFilter(targetConvos, model, "has=video", perConvoDmLimit)
}
