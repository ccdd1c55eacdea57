/*
 * Searches one server for messages that mention the current user and wraps each match as an inbox
 * item tagged with that server's id.
 */
package com.brivotor.app.viewmodel

import android.net.Uri

import com.brivotor.app.model.InboxMentionItem
import com.brivotor.app.model.JsonParsers
import com.brivotor.app.model.ServerModel
import com.brivotor.app.model.UserProfile

internal suspend fun fetchServerMentions(model: AppViewModel, srv: ServerModel, me: UserProfile): List<InboxMentionItem> {
    // The username is URI-encoded so it stays within the mentions parameter; at most 20 matches
    // are requested.
    val res = model.api.get("channels/search.php?server_id=${srv.id}&mentions=${Uri.encode(me.username)}&limit=20")
    // A response with no data or no messages array gives an empty list.
    val arr = res.data?.optJSONArray("messages") ?: return emptyList()
    return buildList {
        for (i in 0 until arr.length()) {
            val msg = JsonParsers.parseMessage(arr.optJSONObject(i) ?: continue)
            // Messages written by the user are dropped, so they never appear in the inbox.
            if (msg.userId != me.id) add(InboxMentionItem(srv.id, msg))
        }
    }
}
