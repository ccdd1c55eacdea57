/*
 * Writes the forum's current open flag as its collapsed entry, so an open forum collapses and a
 * closed one opens.
 */
package com.brivotor.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.brivotor.app.model.ChannelModel

private class ToggleForumCollapsed(
    private val collapsedForums: SnapshotStateMap<Int, Boolean>,
    private val ch: ChannelModel,
    private val isForumOpen: Boolean,
) : () -> Unit {
    override fun invoke() {
        collapsedForums[ch.id] = isForumOpen
    }
}
