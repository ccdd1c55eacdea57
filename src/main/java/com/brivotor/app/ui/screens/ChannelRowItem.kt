/*
 * One channel of a server's channel list. ChannelRowContent is the channel's icon (by type) and
 * name in the surrounding content colour and text style; ChannelRowItem sets those from the
 * active and unread flags, opens the channel on a tap and its actions on a long press, and under
 * the row lists a forum's open threads (when expanded) and a voice channel's participants, with
 * the voice controls while the user is in that channel.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.HeadsetOff
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.model.ChannelModel
import com.brivotor.app.model.ForumThreadItem
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorShimmerAsyncImage

/**
 * The row sets no colour or text size of its own, so the Icon and Text take LocalContentColor and
 * LocalTextStyle from whatever encloses them. This is how ChannelRowItem restyles the same content
 * for the active, unread and plain states.
 */
@Composable
internal fun ChannelRowContent(item: ChannelModel) {
    // The match is exact and case-sensitive. "voice" and "stage" share the GraphicEq icon, and
    // every type not listed here, including any unknown one, falls to the Tag icon.
    val icon = when (item.type) {
        "voice", "stage" -> Icons.Filled.GraphicEq
        "forum" -> Icons.Filled.Forum
        "rules" -> Icons.Filled.Gavel
        "announcement" -> Icons.Filled.Campaign
        else -> Icons.Filled.Tag
    }
    Row(Modifier.padding(horizontal = 8.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        // weight(1f, fill = false) gives the name only the width it needs, up to what is left in
        // the row. A long name is cut to one line with an ellipsis, and the lock icon stays right
        // after the text instead of being pushed out of the row.
        Text(item.name, modifier = Modifier.weight(1f, fill = false), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The lock glyph and its 4dp gap are added only for private channels, so public names sit
        // flush against the row's end padding.
        if (item.isPrivate) {
            Spacer(Modifier.width(4.dp))
            Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(12.dp))
        }
    }
}

/**
 * Stacks up to four parts in one Column, always in this order: the tappable channel row, the
 * forum's open threads, the voice participants and the voice controls. Each of the last three
 * appears only when its own condition holds, and they are independent of each other.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChannelRowItem(
    channel: ChannelModel,
    active: Boolean,
    unread: Boolean,
    isActiveVoiceChannel: Boolean,
    isVoiceMuted: Boolean,
    isVoiceDeafened: Boolean,
    @Suppress("UNUSED_PARAMETER") animateFrames: Boolean,
    forumExpanded: Boolean,
    onToggleForum: () -> Unit,
    onOpenThread: (ForumThreadItem) -> Unit,
    onOpenVoiceStage: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleDeafen: () -> Unit,
    onLeaveVoice: () -> Unit,
    onOpenChannel: () -> Unit,
    onLongPress: () -> Unit,
) {
    // Only forum channels get a thread list, and archived threads are dropped. Any other type
    // yields an empty list even if forumThreads has entries, so neither the chevron nor the thread
    // lines can appear for it.
    val openThreads = if (channel.type == "forum") channel.forumThreads.filter { !it.archived } else emptyList()
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 1.dp)) {
        // clip comes before background and combinedClickable, so both the active highlight and the
        // touch ripple keep the 8dp rounded corners. A tap opens the channel and a long press
        // calls onLongPress.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(if (active) BrivotorColors.bgActive else Color.Transparent)
                .combinedClickable(onClick = onOpenChannel, onLongClick = onLongPress),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted Box takes all the width the chevron and the unread dot leave over,
            // which pins those two to the row's end.
            Box(Modifier.weight(1f)) {
                // Text and icon use textPrimary when the channel is active or unread, and
                // textMuted otherwise. The weight is Bold only when unread, otherwise Medium,
                // always at 15sp. For example, an active channel with nothing unread gets primary
                // colour at Medium weight, and an unread inactive one gets primary colour in Bold.
                CompositionLocalProvider(
                    LocalContentColor provides if (active || unread) BrivotorColors.textPrimary else BrivotorColors.textMuted,
                    LocalTextStyle provides LocalTextStyle.current.copy(fontSize = 15.sp, fontWeight = if (unread) FontWeight.Bold else FontWeight.Medium),
                ) {
                    ChannelRowContent(channel)
                }
            }
            // The chevron shows only when at least one thread is open. It has its own clickable,
            // so a tap on it toggles the list through onToggleForum without reaching the row's
            // open-channel handler.
            if (openThreads.isNotEmpty()) {
                // The order of size, clip, clickable and padding gives a 28dp circular touch
                // target. The 5dp padding on each side leaves an 18dp glyph inside it.
                Icon(
                    if (forumExpanded) Icons.Filled.ExpandMore else Icons.Filled.ChevronRight,
                    contentDescription = null,
                    tint = BrivotorColors.textMuted,
                    modifier = Modifier.size(28.dp).clip(CircleShape).clickable(onClick = onToggleForum).padding(5.dp),
                )
            }
            // The dot marks unread channels that are not the current one. The active channel
            // already shows its state through the highlight and the primary colour.
            if (unread && !active) {
                Box(Modifier.padding(end = 10.dp).size(8.dp).clip(CircleShape).background(BrivotorColors.textPrimary))
            }
        }
        // forumExpanded alone gates this block. openThreads is empty for non-forum channels and
        // for forums whose threads are all archived, so nothing is drawn for them even when the
        // flag is true.
        if (forumExpanded) {
            // The 34dp start padding equals the row content's 8dp padding plus the 18dp icon plus
            // the 8dp spacer. This lines each thread name up under the channel name.
            openThreads.forEach { thread ->
                Text(
                    thread.name,
                    color = BrivotorColors.textSecondary,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth().clickable { onOpenThread(thread) }.padding(start = 34.dp, top = 5.dp, bottom = 5.dp),
                )
            }
        }
        // Participants are listed for any channel whose voiceUsers has entries, whatever its type
        // and whether or not its forum list is expanded.
        channel.voiceUsers.forEach { p ->
            Row(Modifier.padding(start = 34.dp, top = 3.dp, bottom = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                BrivotorShimmerAsyncImage(model = p.avatarUrl, contentDescription = null, modifier = Modifier.size(20.dp).clip(CircleShape), shimmerShape = CircleShape)
                Spacer(Modifier.width(8.dp))
                // A speaking participant's name turns to the online colour, and everyone else's
                // uses textSecondary.
                Text(
                    p.displayName,
                    color = if (p.isSpeaking) BrivotorColors.online else BrivotorColors.textSecondary,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The mute and deafen marks are checked separately, so a participant who is both
                // muted and deafened shows both icons.
                if (p.isMuted) Icon(Icons.Filled.MicOff, null, tint = BrivotorColors.textMuted, modifier = Modifier.padding(start = 4.dp).size(14.dp))
                if (p.isDeafened) Icon(Icons.Filled.HeadsetOff, null, tint = BrivotorColors.textMuted, modifier = Modifier.padding(start = 4.dp).size(14.dp))
            }
        }
        // The controls appear only under the channel the user is connected to. Their state comes
        // from isVoiceMuted and isVoiceDeafened, not from the voiceUsers entries.
        if (isActiveVoiceChannel) {
            Row(Modifier.padding(start = 26.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // alert is true for mute or deafen only while that state is on, which turns the
                // icon to the dnd colour. Opening the stage never alerts, and the leave button
                // always does.
                VoiceControl(if (isVoiceMuted) Icons.Filled.MicOff else Icons.Filled.Mic, "Mikrofon", isVoiceMuted, onToggleMute)
                VoiceControl(if (isVoiceDeafened) Icons.Filled.HeadsetOff else Icons.Filled.Headset, "Kulaklık", isVoiceDeafened, onToggleDeafen)
                VoiceControl(Icons.Filled.OpenInFull, "Sahneyi Aç", false, onOpenVoiceStage)
                VoiceControl(Icons.Filled.CallEnd, "Bağlantıyı Kes", true, onLeaveVoice)
            }
        }
    }
}

/**
 * The label serves only as the icon's content description for accessibility, and alert picks the
 * dnd tint over textSecondary. The 36dp button wraps an 18dp icon.
 */
@Composable
private fun VoiceControl(icon: ImageVector, label: String, alert: Boolean, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(36.dp)) {
        Icon(icon, contentDescription = label, tint = if (alert) BrivotorColors.dnd else BrivotorColors.textSecondary, modifier = Modifier.size(18.dp))
    }
}
