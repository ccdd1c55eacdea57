/*
 * Sends a user's select-menu choices for a bot message and polls the resulting interaction, or
 * toasts the server message when the request fails.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.numInt

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun AppViewModel.submitBotSelectMenuRequest(
    values: List<String>,
    messageId: Int,
    channelId: Int,
    customId: String
) {
    val arr = JSONArray().also { a -> values.forEach { a.put(it) } }
    val body = JSONObject()
        .put("action", "select_menu")
        .put("message_id", messageId)
        .put("channel_id", channelId)
        .put("custom_id", customId)
        .put("values", arr)
    val result = api.post("bots/interaction_callback.php", body)
    if (result.success && result.data != null) {
        val iid = result.data.numInt("interaction_id", 0)
        // Poll only for a positive id; a success with no data or no id ends silently.
        if (iid > 0) pollBotInteraction(iid, channelId)
    } else if (!result.success) {
        showToast(result.message, true)
    }
}
