/*
 * The notifications screen, drawn over the main shell while state.showNotificationsScreen: the
 * messages that mention the user in their servers, the pending friend requests (a tap opens the
 * friends screen) and the direct messages.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

@Composable
internal fun NotificationsScreen(state: AppUiState, vm: AppViewModel) {
    val animateFrames = true
    val mentions = state.notificationsInboxMentions
    val requests = state.incomingRequests
    OverlayListPage("Bildirimler", onClose = { vm.openNotificationsScreen(false) }) {
        item { SectionHeader("BAHSETMELER (${mentions.size})") }
        if (mentions.isEmpty()) {
            item {
                Text(
                    if (state.isNotificationsLoading) "Yükleniyor..." else "Henüz senden bahseden bir mesaj yok.",
                    color = BrivotorColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
        }
        items(mentions.size, key = { "mention${mentions[it].serverId}_${mentions[it].msg.id}" }) { NotificationsMentionItem(mentions, state, vm, animateFrames)(this, it) }
        item {
            Box(Modifier.fillMaxWidth().clickable(onClick = OpenFriendsAction(vm)).padding(top = 8.dp)) {
                IncomingRequestsHeader(state)
            }
        }
        items(requests.size, key = { "req${requests[it].requestId}" }) { NotificationsFriendItem(requests, vm, animateFrames)(this, it) }
        val dms = state.dmConversations.filter { !it.isGroup }
        item { SectionHeader("MESAJLAR (${dms.size})") }
        items(dms.size, key = { "dm${dms[it].conversationId}" }) { NotificationsDmConversationItem(dms, vm, animateFrames)(this, it) }
    }
}

@Composable
private fun SectionHeader(text: String) {
    Text(text, color = BrivotorColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
}
