/*
 * Draws one member's tile on the voice stage. A screen-share badge can sit in the top-right
 * corner, and a centred column holds the avatar, the name and the mute and deafen icons. The tile
 * keeps no state of its own. It reads only the participant's fields and the flags the caller
 * passes in, so the caller decides who is sharing, watched or speaking.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HeadsetOff
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivotor.app.model.VoiceParticipant
import com.brivotor.app.ui.theme.BrivotorAvatar
import com.brivotor.app.ui.theme.BrivotorColors

@Composable
fun VoiceStageMemberTile(
    participant: VoiceParticipant,
    watchedUid: Int,
    isSharer: Boolean,
    isCurrentlyWatched: Boolean,
    speakingGlow: Boolean
) {
    // The Box lets the badge align to the top-end corner on its own, while the Column fills the
    // whole tile beneath it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (isSharer) {
            // Only sharers get a badge. isCurrentlyWatched switches the fill, the border and the
            // label together: a watched sharer shows active colours with a border, and any other
            // sharer shows the dnd colour with no border.
            Surface(
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                shape = RoundedCornerShape(6.dp),
                color = if (isCurrentlyWatched) BrivotorColors.bgActive else BrivotorColors.dnd,
                tonalElevation = 0.dp,
                border = if (isCurrentlyWatched) BorderStroke(1.dp, BrivotorColors.borderActive) else null
            ) {
                Text(
                    if (isCurrentlyWatched) "İzleniyor" else "Ekran Paylaşıyor",
                    Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // watchedUid is only compared with zero, never with this participant. For example, 0
            // gives a 68dp avatar and 7 gives 52dp, so every tile shrinks while anyone is watched.
            val avatarSize = if (watchedUid > 0) 52.dp else 68.dp
            // While speakingGlow is true, the border is 2.5dp in the online colour; otherwise it
            // is 1.5dp in the plain border colour.
            BrivotorAvatar(
                participant.avatarUrl,
                participant.displayName,
                avatarSize,
                frameUrl = participant.memberFrameUrl,
                borderWidth = if (speakingGlow) 2.5.dp else 1.5.dp,
                borderColor = if (speakingGlow) BrivotorColors.online else BrivotorColors.border
            )
            Spacer(Modifier.height(8.dp))
            // The name is held to one line with an ellipsis, so a long name cannot push the status
            // icons down.
            Text(
                participant.displayName,
                color = BrivotorColors.textPrimary,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The 4dp spacer and the row appear only when at least one flag is set, so a member
            // who is neither muted nor deafened leaves no empty gap.
            if (participant.isMuted || participant.isDeafened) {
                Spacer(Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (participant.isMuted) {
                        // Both status icons pass a null contentDescription, so accessibility
                        // services skip them.
                        Icon(Icons.Default.MicOff, contentDescription = null, modifier = Modifier.size(15.dp), tint = BrivotorColors.dnd)
                    }
                    if (participant.isDeafened) {
                        Icon(Icons.Default.HeadsetOff, contentDescription = null, modifier = Modifier.size(15.dp), tint = BrivotorColors.dnd)
                    }
                }
            }
        }
    }
}
