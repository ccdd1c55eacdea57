/*
 * Handles a tap on a call tile by storing one of its stream keys as the manual selection, or by
 * opening the user's profile popover when it has no stream.
 */
package com.brivotor.app.ui.screens

import androidx.compose.runtime.MutableState
import com.brivotor.app.viewmodel.AppViewModel

private class DmCallStageTileClickAction(
    private val isMe: Boolean,
    private val selfScreenStreamKey: String?,
    private val tile: DmCallGridTile,
    private val selfCameraStreamKey: String?,
    private val vm: AppViewModel,
    private val manualSelectedStreamKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Prefer the tile's screen stream, else its camera stream; a tile with
        // neither opens the user's profile popover instead.
        val screenKey = if (isMe) selfScreenStreamKey ?: "local:screen" else "${tile.userId}:screen"
        val camKey = if (isMe) selfCameraStreamKey ?: "local:camera" else "${tile.userId}:camera"
        // A tile with both streams selects the screen key.
        when {
            tile.hasScreen -> manualSelectedStreamKey.value = screenKey
            tile.hasCamera -> manualSelectedStreamKey.value = camKey
            else -> vm.inspectUserPopover(tile.userId, false)
        }
    }
}
