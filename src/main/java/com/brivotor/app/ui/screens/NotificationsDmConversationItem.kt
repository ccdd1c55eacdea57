/*
 * Draws one direct-message conversation from a list as a rounded card with the other user's
 * avatar, name and a message preview, plus an unread dot on the right. invoke takes the lazy item
 * scope and a row index into items. When unreadCount is above zero, the preview switches to white
 * bold text and the dot is shown. A tap opens that user's DM and then marks it seen through the
 * view model, both keyed by conversation.recipientId.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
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

import com.brivotor.app.model.DmConversation
import com.brivotor.app.ui.theme.BrivotorAvatar
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppViewModel

class NotificationsDmConversationItem(
    private val items: List<DmConversation>,
    private val vm: AppViewModel,
    private val animateFrames: Boolean,
) {
    @Composable
    operator fun invoke(receiver: LazyItemScope, i: Int) {
        with(receiver) {
            val conversation = items[i]
            Surface(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable {
                        // The DM is opened first and marked seen second, both with the same user
                        // id. Because items is fixed at construction, the unread styling here
                        // changes only when a new instance is built with an updated list.
                        vm.openFriendDm(conversation.recipientId)
                        vm.markFriendDmSeen(conversation.recipientId)
                    },
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFF282828),
            ) {
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The 44dp circle is 4dp wider than the 40dp avatar centred inside it, which
                    // leaves 2dp of sidebar background on each side.
                    Box(
                        modifier = Modifier.size(44.dp).clip(CircleShape).background(BrivotorColors.bgApp),
                        contentAlignment = Alignment.Center,
                    ) {
                        BrivotorAvatar(
                            name = conversation.title,
                            url = conversation.avatarUrl,
                            status = conversation.status,
                            animationsEnabled = animateFrames,
                            size = 40.dp,
                        )
                    }
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(conversation.recipientUsername, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        // maxLines 2 with an ellipsis caps long previews. For example, an
                        // unreadCount of 3 gives white bold text, while 0 or a negative count
                        // gives the grey medium style.
                        Text(
                            text = conversation.lastMessageText,
                            color = if (conversation.unreadCount > 0) Color.White else Color(0xFFACACAC),
                            fontSize = 11.sp,
                            fontWeight = if (conversation.unreadCount > 0) FontWeight.Bold else FontWeight.Medium,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // This uses the same unreadCount > 0 test as the preview style, so the 8dp dot
                    // always agrees with the text styling.
                    if (conversation.unreadCount > 0) {
                        Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(Color(0xFFF4A91F)))
                    }
                }
            }
        }
    }
}
