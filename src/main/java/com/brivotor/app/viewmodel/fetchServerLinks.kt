/*
 * Requests up to 50 messages with links from one server through fetchFilter.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChatMessage

internal suspend fun fetchServerLinks(model: AppViewModel, srvId: Int): List<ChatMessage> = model.fetchFilter(srvId, "has=link", 50)
