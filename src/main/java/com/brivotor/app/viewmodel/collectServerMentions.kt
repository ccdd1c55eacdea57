/*
 * Queries mention searches on several servers concurrently and appends every result to a
 * caller-owned list.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.InboxMentionItem
import com.brivotor.app.model.ServerModel
import com.brivotor.app.model.UserProfile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.collectServerMentions(
    serversSnapshot: List<ServerModel>,
    model: AppViewModel,
    me: UserProfile,
    collected: MutableList<InboxMentionItem>
) {
    // Only the first 15 servers are searched, and each request starts at once as a child of the
    // receiver scope.
    val deferreds = serversSnapshot.take(15).map { srv ->
        async { fetchServerMentions(model, srv, me) }
    }
    // Awaiting in snapshot order keeps results grouped by server, and any fetch's exception is
    // rethrown here.
    for (d in deferreds) {
        collected.addAll(d.await())
    }
}
