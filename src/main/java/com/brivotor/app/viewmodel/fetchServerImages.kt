/*
 * Requests up to 50 messages with images from one server through fetchFilter.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChatMessage

internal suspend fun fetchServerImages(model: AppViewModel, srvId: Int): List<ChatMessage> = model.fetchFilter(srvId, "has=image", 50)
