/*
 * Renders one DM search result as a rounded, bordered, full-width surface that jumps to its
 * message when tapped. The caller supplies the result list and the jump callback. Each call picks
 * the message at the given index, derives a display label, and passes the message and label to
 * DmSearchMessageBody for the inner layout.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.brivotor.app.model.ChatMessage
import com.brivotor.app.model.extractAttachmentFileName
import com.brivotor.app.ui.theme.BrivotorColors

internal class DmSearchMessageItemContent(
    private val items: List<ChatMessage>,
    private val onJump: (ChatMessage) -> Unit,
) {
    @Composable
    operator fun invoke(index: Int) {
        // index must lie in 0 until items.size, or the list lookup throws.
        val msg = items[index]
        val rawLabel = msg.content.trim()
        // Blank text falls back to the first attachment's file name, then to a generic media label
        val label = rawLabel.takeIf { it.isNotBlank() }
            ?: extractAttachmentFileName(msg.attachmentUrls.firstOrNull())?.let { "\uD83D\uDCCE $it" }
            ?: "Medya mesaj\u0131"
        val containerColor = BrivotorColors.bgSurface
        val shape = RoundedCornerShape(12.dp)
        val border = BorderStroke(
            width = 1.dp,
            color = BrivotorColors.border,
        )
        // Clipping to the same 12dp shape keeps the click ripple inside the rounded corners.
        val modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
        // Keyed on onJump and msg, so the lambda is rebuilt only when either one changes.
        val onClick = remember(onJump, msg) { { onJump(msg) } }
        Surface(
            modifier = modifier.clickable(onClick = onClick),
            shape = shape,
            color = containerColor,
            tonalElevation = 0.dp,
            border = border,
        ) {
            DmSearchMessageBody(msg, label)
        }
    }
}
