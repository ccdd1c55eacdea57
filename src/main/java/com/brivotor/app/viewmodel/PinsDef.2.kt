/*
 * Loads up to 50 pinned messages for a server through fetchFilter.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChatMessage

internal suspend fun AppViewModel.pinsDef(srvId: Int): List<ChatMessage> =
    fetchFilter(srvId, "pinned=1", 50)
