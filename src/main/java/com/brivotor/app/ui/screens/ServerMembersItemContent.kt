/*
 * Builds the per-index row renderer for a lazy list of server members, giving each row its
 * selection, moderation and theme-change callbacks.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brivotor.app.model.MemberModel
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

/**
 * The returned lambda reads items[i], so the list's item count must not exceed items.size; with no
 * current user, every member is moderatable whenever canModerate holds, and remembered callbacks
 * stay stable until their handler or member changes.
 */
internal fun ServerMembersItemContent(
    items: List<MemberModel>,
    animateFrames: Boolean,
    canModerate: Boolean,
    state: AppUiState,
    onMemberSelected: (MemberModel) -> Unit,
    onManageMember: (MemberModel) -> Unit,
    vm: AppViewModel
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val member = items[i]
    val currentUser = state.currentUser
    // Moderators can act on every member except themselves.
    val isModeratable = canModerate && (currentUser == null || member.id != currentUser.id)
    MemberThemeListRow(
        member = member,
        animateFrames = animateFrames,
        selectAction = remember(onMemberSelected, member) { { onMemberSelected(member) } },
        moderateAction = remember(onManageMember, member) { { onManageMember(member) } },
        isModeratable = isModeratable,
        onTagMember = remember(vm) { OpenLocaTagFromItemAction(vm) },
    )
}
