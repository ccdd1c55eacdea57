/*
 * Loads up to 50 server messages through fetchFilter, using a fixed date-bound filter.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChatMessage

internal suspend fun AppViewModel.recentDef(srvId: Int): List<ChatMessage> =
    fetchFilter(srvId, "after=2020-01-01", 50)
