/*
 * Draws one participant row of a group conversation's member list: the participant at index is
 * looked up, flagged as group owner, and shown in a MemberThemeRowSurface using its member theme
 * URL, with GroupDmMemberRow drawing the row. Clicks go to an OpenGroupMemberDmAction built from
 * the dismiss callback, view model and participant.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivotor.app.model.DmConversation
import com.brivotor.app.model.DmGroupParticipant
import com.brivotor.app.ui.theme.MemberThemeRowSurface
import com.brivotor.app.viewmodel.AppViewModel

class GroupMemberItemContent(
    private val items: List<DmGroupParticipant>,
    private val groupDm: DmConversation,
    private val onDismiss: () -> Unit,
    private val vm: AppViewModel,
    private val animateFrames: Boolean,
    private val isCreator: Boolean,
    private val myId: Int
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val participant = items[index]
        // Owner flag, or the conversation creator when a creator id is set
        val isGroupOwner = if (!participant.isOwner) groupDm.creatorId > 0 && participant.id == groupDm.creatorId else true
        val memberThemeUrl = participant.memberThemeUrl
        val shape = RoundedCornerShape(12.dp)
        val modifierFillMaxWidth = Modifier.fillMaxWidth()
        // Rebuilt only when these three inputs change, so the same handler is kept across
        // recompositions.
        val onClick = remember(onDismiss, vm, participant) {
            OpenGroupMemberDmAction(onDismiss, vm, participant)
        }
        MemberThemeRowSurface(memberThemeUrl, modifierFillMaxWidth, shape, false, false, onClick, null) {
            GroupDmMemberRow(participant, animateFrames, isCreator, myId, vm, groupDm, isGroupOwner)
        }
    }
}
