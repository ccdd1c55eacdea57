/*
 * Draws one participant row of a group DM member list: avatar, bold name with an optional owner
 * crown, a one-line secondary text and, for the viewer who created the group, a small close-icon
 * button. The caller passes both viewer facts (isCreator, myId) and participant facts (isGroupOwner),
 * so the row keeps no state beyond a remembered click handler. Tapping the button runs a
 * RemoveGroupDmMemberAction built from the view model, the conversation and the participant.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivotor.app.model.DmConversation
import com.brivotor.app.model.DmGroupParticipant
import com.brivotor.app.ui.theme.BrivotorAvatar
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorOwnerCrownIcon
import com.brivotor.app.ui.theme.formatInlineCustomStatus
import com.brivotor.app.viewmodel.AppViewModel

/**
 * isGroupOwner describes this participant and only controls the crown, while isCreator describes the
 * viewer and only controls the button.
 */
@Composable
fun BoxScope.GroupDmMemberRow(
    participant: DmGroupParticipant,
    animateFrames: Boolean,
    isCreator: Boolean,
    myId: Int,
    vm: AppViewModel,
    groupDm: DmConversation,
    isGroupOwner: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BrivotorAvatar(
            participant.avatarUrl,
            participant.displayName,
            40.dp,
            participant.memberFrameUrl,
            animateFrames,
            participant.status,
            BrivotorColors.bgApp,
        )
        // Weight 1 gives the text column all width left after the avatar, the optional 32.dp
        // button and the 10.dp gaps, so long text ellipsizes instead of pushing the button off.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // fill = false lets the name shrink but not stretch, so the crown stays right
                // after the name and the name ellipsizes first when space runs out.
                Text(
                    text = participant.displayName,
                    modifier = Modifier.weight(1f, fill = false),
                    color = BrivotorColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (isGroupOwner) {
                    BrivotorOwnerCrownIcon(17.dp)
                }
            }
            // Falls back to the @username when there is no custom status to show.
            val inlineStatus = formatInlineCustomStatus("", participant.customStatus)
            // For example, a blank formatted status with username "x1" shows "@x1".
            Text(
                text = if (inlineStatus.isBlank()) "@" + participant.username else inlineStatus,
                color = BrivotorColors.textSecondary,
                fontSize = 11.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The creator gets an action button on every member except themselves.
        if (isCreator && participant.id != myId) {
            val shape = RoundedCornerShape(8.dp)
            // Keyed on vm, groupDm and participant, so the same handler survives recompositions and is
            // rebuilt only when one of them changes, such as when the row shows another
            // participant.
            val onClick = remember(vm, groupDm, participant) { RemoveGroupDmMemberAction(vm, groupDm, participant) }
            // Clipping before clickable keeps the press ripple inside the same 8.dp rounded shape
            // the Surface draws.
            Surface(
                modifier = Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick),
                shape = shape,
                color = Color(0xFF281517),
                tonalElevation = 0.dp,
                border = BorderStroke(1.dp, BrivotorColors.dnd.copy(alpha = 0.55f)),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = null,
                        tint = BrivotorColors.dnd,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        }
    }
}
