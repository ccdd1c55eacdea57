/*
 * Draws one channel row in a lazy list: it takes the item at the given index, works out its flags
 * from the UI state and the active voice channel, and passes everything to ChannelRowItem.
 * Callbacks that need the channel are built as small action objects inside remember, so a row
 * keeps the same callback instances across recompositions until one of the keyed inputs changes.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.brivotor.app.model.ChannelModel
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

internal class ChannelRowItemContent(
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
    /**
     * Called once per list position; index must lie within items, or the list lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // A missing map entry counts as not collapsed, so forums start expanded; with
        // collapsedForums[5] = true, channel 5 gets forumExpanded = false.
        val forumExpanded = !(collapsedForums[channel.id] ?: false)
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
                // forumExpanded is part of the remember key, so a new toggle object is made each
                // time the expansion state flips.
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
