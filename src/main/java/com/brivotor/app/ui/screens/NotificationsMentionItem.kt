/*
 * Draws one mention from a list as a rounded card with a channel and server header, the sender's
 * message and a time label. invoke takes the lazy item scope and a row index into items. It then
 * looks up the server in state.servers by item.serverId to show the server's name. A tap passes
 * the whole item to vm.openInboxMessage.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivotor.app.model.InboxMentionItem
import com.brivotor.app.ui.theme.formatCompactRelativeTimeTurkish
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

class NotificationsMentionItem(
    private val items: List<InboxMentionItem>,
    private val state: AppUiState,
    private val vm: AppViewModel,
    private val animateFrames: Boolean,
) {
    @Composable
    operator fun invoke(receiver: LazyItemScope, i: Int) {
        with(receiver) {
            val item = items[i]
            // This is a linear search over state.servers for every row drawn. It yields null when
            // no server has that id, and the header handles that case.
            val server = state.servers.firstOrNull { it.id == item.serverId }
            Surface(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(13.dp))
                    .clickable { vm.openInboxMessage(item) },
                shape = RoundedCornerShape(13.dp),
                color = Color(0xFF282828),
            ) {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("#${item.channelName}", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        Text("·", color = Color(0xFF606060), fontSize = 10.sp)
                        // When the server is not found in state, this falls back to the raw
                        // serverId text, so the header never loses its server part. maxLines 1
                        // keeps it on a single line.
                        Text(server?.name ?: item.serverId.toString(), color = Color(0xFF8C8C8C), fontSize = 9.sp, maxLines = 1)
                    }
                    // The sender and content are joined into one string, so the two-line ellipsis
                    // limit applies to the name and the message together.
                    Text(
                        text = "${item.senderName}: ${item.messageContent}",
                        color = Color.White,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(item.timeLabel, color = Color(0xFF8C8C8C), fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

// What a mention card shows of its message.
private val InboxMentionItem.channelName: String get() = msg.channelName
private val InboxMentionItem.senderName: String get() = msg.displayName
private val InboxMentionItem.messageContent: String get() = msg.content
private val InboxMentionItem.timeLabel: String get() = formatCompactRelativeTimeTurkish(msg.createdAt)
