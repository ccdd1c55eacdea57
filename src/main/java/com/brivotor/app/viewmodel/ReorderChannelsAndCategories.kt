/*
 * Saves a server's new category order and channel order, taking each item's position from its
 * place in the given lists. The category request is sent only when there are categories, and its
 * result is not read. The channel request is always sent, and its result alone decides the toast.
 * On failure, channels and members are reloaded for the server.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChannelCategory
import com.brivotor.app.model.ChannelModel
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun AppViewModel.reorderChannelsAndCategories(
    newCategories: List<ChannelCategory>,
    sid: Int,
    newChannels: List<ChannelModel>,
) {
    // With an empty category list, only the channel order is posted.
    if (newCategories.isNotEmpty()) {
        val catPayload = JSONArray()
        // Positions are 1-based: the third category in the list is sent with position 3.
        newCategories.forEachIndexed { index, category ->
            catPayload.put(
                JSONObject()
                    .put("id", category.id)
                    .put("position", index + 1)
            )
        }

        api.post(
            "servers/reorder.php",
            JSONObject()
                .put("server_id", sid)
                .put("action", "reorder_categories")
                .put("updates", catPayload)
        )
    }

    val chPayload = JSONArray()
    newChannels.forEachIndexed { index, channel ->
        chPayload.put(
            JSONObject()
                .put("id", channel.id)
                .put("category_id", channel.categoryId ?: JSONObject.NULL)
                .put("position", index + 1)
        )
    }

    val res = api.post(
        "servers/reorder.php",
        JSONObject()
            .put("server_id", sid)
            .put("action", "reorder_channels")
            .put("updates", chPayload)
    )

    if (res.success) {
        showToast("Kanal sıralaması kaydedildi.")
    } else {
        showToast(res.message.ifBlank { "Sıralama kaydedilemedi." }, true)
        // Reloading replaces the unsaved local order with what the server holds.
        loadChannelsAndMembers(sid)
    }
}
