/*
 * Renders the channel at a list index through ChannelRowItem, setting its active, unread and voice
 * flags by comparing channel ids with the UI state and the current voice channel. Callbacks that
 * need the channel are wrapped in action objects held by remember and keyed on their inputs,
 * while the voice controls pass straight through.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.brivotor.app.model.ChannelModel
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

private class ChannelItemContentB(
    private val items: List<ChannelModel>,
    private val collapsedForums: SnapshotStateMap<Int, Boolean>,
    private val state: AppUiState,
    private val activeVoiceChannel: ChannelModel?,
    private val isVoiceMuted: Boolean,
    private val isVoiceDeafened: Boolean,
    private val animateFrames: Boolean,
    private val vm: AppViewModel,
    private val onOpenVoiceStage: () -> Unit,
    private val onToggleMute: () -> Unit,
    private val onToggleDeafen: () -> Unit,
    private val onLeaveVoice: () -> Unit,
    private val onOpenChannel: (ChannelModel) -> Unit,
    private val onLongPressChannel: (ChannelModel) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items makes this lookup throw.
        val channel = items[index]
        // Only an explicit true entry collapses a forum; channels with no entry default to
        // expanded.
        val forumExpanded = !(collapsedForums[channel.id] ?: false)
        // With no active channel the safe call yields null, which never equals channel.id, so no
        // row is marked active.
        ChannelRowItem(
            channel = channel,
            active = state.activeChannel?.id == channel.id,
            unread = state.unreadChannelIds.contains(channel.id),
            isActiveVoiceChannel = activeVoiceChannel?.id == channel.id,
            isVoiceMuted = isVoiceMuted,
            isVoiceDeafened = isVoiceDeafened,
            animateFrames = animateFrames,
            forumExpanded = forumExpanded,
            onToggleForum = remember(collapsedForums, channel, forumExpanded) {
                ForumCollapseAction(collapsedForums, channel, forumExpanded)
            },
            onOpenThread = remember(vm, channel) { ForumThreadOpener(vm, channel) },
            onOpenVoiceStage = onOpenVoiceStage,
            onToggleMute = onToggleMute,
            onToggleDeafen = onToggleDeafen,
            onLeaveVoice = onLeaveVoice,
            onOpenChannel = remember(onOpenChannel, channel) { OpenChannelAction(onOpenChannel, channel) },
            onLongPress = remember(onLongPressChannel, channel) {
                LongPressChannelAction(onLongPressChannel, channel)
            }
        )
    }
}
