/*
 * Sends a name or archive change for a thread. On success it patches the open channel in state and
 * reloads the parent forum's threads. On failure it only shows an error toast.
 */
package com.brivotor.app.viewmodel

import kotlinx.coroutines.flow.update
import org.json.JSONObject

/** Updates a thread (a thread or forum post): its name or archive state. */
suspend fun AppViewModel.updateThreadOrForumPostRequest(
        threadId: Int,
        newName: String?,
        archived: Boolean?,
        parentChannelId: Int?,
) {
        val body = JSONObject().put("action", "update").put("id", threadId)
        // A null or blank name is left out of the request, and a kept name is cut to 100
        // characters.
        newName?.trim()?.takeIf { it.isNotEmpty() }?.let { body.put("name", it.take(100)) }
        archived?.let { body.put("archived", it) }
        val r = api.post("channels/threads.php", body)
        if (r.success) {
                showToast(r.message.ifBlank { "Konu güncellendi." })
                _state.update { s ->
                        val ac = s.activeChannel
                        // Only an open channel whose id is threadId is patched, with the name cut to
                        // 100 characters as it was sent.
                        val updated = if (ac != null && ac.id == threadId) ac.copy(
                                name = newName?.trim()?.takeIf { it.isNotEmpty() }?.take(100) ?: ac.name,
                                threadArchived = archived ?: ac.threadArchived,
                        ) else ac
                        s.copy(activeChannel = updated)
                }
                if (parentChannelId != null && parentChannelId > 0) loadForumThreadsForChannel(
                        parentChannelId,
                )
        } else {
                showToast(r.message.ifBlank { "Konu güncellenemedi." }, true)
        }
}
