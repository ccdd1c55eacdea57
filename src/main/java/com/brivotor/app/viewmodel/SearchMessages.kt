/*
 * Builds a DM or channel search URL from the current state, fetches it, parses the hits into
 * messages and stores them as searchResults.
 */
package com.brivotor.app.viewmodel

import android.net.Uri
import com.brivotor.app.model.JsonParsers
import kotlinx.coroutines.flow.update
import org.json.JSONArray

suspend fun AppViewModel.searchMessages(q: String, isDm: Boolean, globalDm: Boolean) {
    val encoded = Uri.encode(q.trim())
    val url = if (isDm) {
        // A global search or no active DM gives 0, and the query is then sent without
        // conversation_id.
        val cid = if (globalDm) 0 else _state.value.activeDm?.conversationId ?: 0
        if (cid > 0) "dm/search.php?conversation_id=$cid&q=$encoded" else "dm/search.php?q=$encoded"
    } else {
        // With no active channel the function returns early, so searchResults keeps its previous
        // value.
        val ch = _state.value.activeChannel ?: return
        "channels/search.php?channel_id=${ch.id}&q=$encoded"
    }
    val res = api.get(url)
    // The server may return hits under either "messages" or "results"
    val arr = res.data?.optJSONArray("messages")
        ?: res.data?.optJSONArray("results")
        ?: JSONArray()
    val results = (0 until arr.length()).mapNotNull { i ->
        arr.optJSONObject(i)?.let { JsonParsers.parseMessage(it) }
    }
    _state.update { it.copy(searchResults = results) }
}
