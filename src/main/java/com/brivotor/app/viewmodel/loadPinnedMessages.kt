/*
 * Fetches the pins of whichever DM or channel is active and stores them as pinnedMessages in the
 * view model's state.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChatMessage
import com.brivotor.app.model.JsonParsers

import kotlinx.coroutines.flow.update

import org.json.JSONArray

/** Loads pinned messages for the active DM or channel. */
internal suspend fun loadPinnedMessages(model: AppViewModel, isDm: Boolean) {
    val param = if (isDm) {
        // With no active DM or channel, the function returns before any request, leaving the
        // stored pins unchanged.
        val dmId = model._state.value.activeDm?.conversationId ?: return
        "conversation_id=$dmId"
    } else {
        val chId = model._state.value.activeChannel?.id ?: return
        "channel_id=$chId"
    }
    val res = model.api.get("channels/pins.php?$param")
    // A missing pins array counts as empty, so the stored pins are cleared.
    val arr = res.data?.optJSONArray("pins") ?: JSONArray()
    val pins = mutableListOf<ChatMessage>()
    for (i in 0 until arr.length()) {
        // Entries that are not JSON objects are skipped.
        arr.optJSONObject(i)?.let { pins.add(JsonParsers.parseMessage(it)) }
    }
    // update applies the copy to the latest state value.
    model._state.update { it.copy(pinnedMessages = pins) }
}
