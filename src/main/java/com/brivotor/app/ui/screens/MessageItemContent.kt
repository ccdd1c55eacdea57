/*
 * Builds the per-index row lambda for a lazy message list. Each message is drawn as a rounded,
 * bordered surface around ChatMessageRowContent, which gets the first URL in the message text and
 * a resolved channel name, and a tap passes the message to vm.openMessage.
 */
package com.brivotor.app.ui.screens

import android.content.Context

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.brivotor.app.model.ChatMessage
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

/**
 * A blank or whitespace-only channelName is replaced by the name of the state.channels entry with
 * the same id, falling back to "kanal".
 */
fun MessageItemContent(
    items: List<ChatMessage>,
    urlRegex: Regex,
    vm: AppViewModel,
    state: AppUiState,
    context: Context,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val item = items[i]
    val urlMatch = urlRegex.find(item.content)
    val linkUrl = urlMatch?.value
    val effectiveChannelName = item.channelName
        .ifBlank { state.channels.firstOrNull { it.id == item.channelId }?.name ?: "kanal" }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable { vm.openMessage(item) },
        shape = RoundedCornerShape(12.dp),
        color = BrivotorColors.bgSurface,
        tonalElevation = 0.dp,
        border = BorderStroke(1.dp, BrivotorColors.border),
    ) {
        // linkUrl is only the first urlRegex match, or null when the content has none.
        ChatMessageRowContent(item, linkUrl, context, effectiveChannelName)
    }
}
