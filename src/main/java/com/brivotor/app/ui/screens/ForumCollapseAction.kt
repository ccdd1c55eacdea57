/*
 * Stores isForumOpen under the channel id in collapsedForums, so an open forum becomes collapsed
 * and a closed one becomes expanded.
 */
package com.brivotor.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.brivotor.app.model.ChannelModel

internal class ForumCollapseAction(
    private val collapsedForums: SnapshotStateMap<Int, Boolean>,
    private val ch: ChannelModel,
    private val isForumOpen: Boolean
) : () -> Unit {
    override fun invoke() {
        collapsedForums[ch.id] = isForumOpen
    }
}
