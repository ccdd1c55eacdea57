/*
 * Requests up to 50 messages with files from one server through fetchFilter.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChatMessage

internal suspend fun fetchServerFiles(model: AppViewModel, srvId: Int): List<ChatMessage> = model.fetchFilter(srvId, "has=file", 50)
