/*
 * Builds the per-index row lambda for a lazy attachment list. Each message is shown through its
 * first attachment URL, a file name taken from that URL and a resolved channel name inside a
 * rounded, bordered surface, and a tap passes the message to vm.openAttachmentMessage.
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
import com.brivotor.app.model.extractAttachmentFileName
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

/**
 * A message with no attachments yields an empty url, and when extractAttachmentFileName returns
 * null the name becomes "dosya".
 */
fun AttachmentItemContent(
    items: List<ChatMessage>,
    vm: AppViewModel,
    state: AppUiState,
    context: Context,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val item = items[i]
    val url = item.attachmentUrls.firstOrNull().orEmpty()
    val name = extractAttachmentFileName(url) ?: "dosya"
    val channelName = item.channelName.ifBlank {
        // When channelName is blank, the name of the state.channels entry whose id matches
        // channelId is used, or "kanal" if none matches.
        state.channels.firstOrNull { it.id == item.channelId }?.name ?: "kanal"
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable { vm.openAttachmentMessage(item) },
        shape = RoundedCornerShape(12.dp),
        color = BrivotorColors.bgSurface,
        tonalElevation = 0.dp,
        border = BorderStroke(1.dp, BrivotorColors.border),
    ) {
        FileRow(item, channelName, name, url, context)
    }
}
