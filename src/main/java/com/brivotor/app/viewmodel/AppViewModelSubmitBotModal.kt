/*
 * Submits a bot modal's filled-in fields to the interaction callback endpoint and polls the
 * returned interaction in the modal's channel.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.BotModalDef
import com.brivotor.app.model.numInt

import org.json.JSONObject

internal suspend fun AppViewModel.submitBotModalRequest(fieldValues: Map<String, String>, modal: BotModalDef) {
    val fields = JSONObject()
    // Each field value is stored as a string under its own key.
    fieldValues.forEach { (k, v) -> fields.put(k, v) }
    val body = JSONObject()
        .put("action", "modal_submit")
        .put("channel_id", modal.channelId)
        .put("message_id", modal.messageId)
        .put("bot_id", modal.botId)
        .put("custom_id", modal.customId)
        .put("fields", fields)
    val result = api.post("bots/interaction_callback.php", body)
    if (result.success && result.data != null) {
        val iid = result.data.numInt("interaction_id", 0)
        // An id of zero, or a missing one defaulted to zero, means nothing to poll; failures are
        // not reported.
        if (iid > 0) pollBotInteraction(iid, modal.channelId)
    }
}
