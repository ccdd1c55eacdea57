/*
 * Loads up to 30 messages that contain video through fetchFilter.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.model.ChatMessage

internal suspend fun AppViewModel.fetchServerVideos(srvId: Int): List<ChatMessage> =
    fetchFilter(srvId, "has=video", 30)
