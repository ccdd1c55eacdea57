/*
 * Draws one lazy-grid cell of the call stage: a themed, fixed-height surface for the tile at the
 * given index, outlined while its user speaks. A tap records a stream key in
 * manualSelectedStreamKey and then passes the same key to vm.selectVideoStream, so the shared
 * state and the view model get the same choice. The inner tile is drawn by DmCallTileContent,
 * which gets the active stream key and the whole tiles list.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.MemberThemeRowSurface
import com.brivotor.app.viewmodel.AppViewModel

internal class DmCallStageItemContent(
    private val items: List<DmCallGridTile>,
    private val myId: Int,
    private val tileHeight: Dp,
    private val selfScreenStreamKey: String?,
    private val selfCameraStreamKey: String?,
    private val manualSelectedStreamKey: MutableState<String?>,
    private val vm: AppViewModel,
    private val activeStreamKey: String?,
    private val tiles: List<DmCallGridTile>,
    private val animateFrames: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index comes from the grid and must lie within items.
        val tile = items[index]
        // A tile counts as the viewer's own when its userId equals myId.
        val isSlotSelf = tile.userId == myId
        MemberThemeRowSurface(
            themeUrl = tile.themeUrl,
            modifier = Modifier
                .fillMaxWidth()
                .height(tileHeight)
                .then(
                    if (tile.isSpeaking) {
                        // The border corners use the same 16dp radius as the surface shape, so the
                        // outline follows the surface edge.
                        Modifier.border(
                            1.8.dp,
                            BrivotorColors.online,
                            RoundedCornerShape(16.dp),
                        )
                    } else {
                        Modifier
                    },
                ),
            shape = RoundedCornerShape(16.dp),
            enableTouchGlow = true,
            onClick = remember(
                isSlotSelf,
                selfScreenStreamKey,
                tile,
                selfCameraStreamKey,
                manualSelectedStreamKey,
                vm,
            ) {
                // The handler is keyed on every captured value, so it is rebuilt when a stream key
                // or the tile changes instead of acting on old keys.
                onTap@{
                    val selfScreen = selfScreenStreamKey
                    // For the own tile, screen share wins over camera: with both keys set, a tap
                    // selects the screen key.
                    if (isSlotSelf && selfScreen != null) {
                        manualSelectedStreamKey.value = selfScreen
                        vm.selectVideoStream(selfScreen)
                        return@onTap
                    }
                    val selfCamera = selfCameraStreamKey
                    if (isSlotSelf && selfCamera != null) {
                        manualSelectedStreamKey.value = selfCamera
                        vm.selectVideoStream(selfCamera)
                        return@onTap
                    }
                    // Other tiles select their own streamKey, and a tile with no key does nothing
                    // on tap.
                    tile.streamKey?.let { key ->
                        manualSelectedStreamKey.value = key
                        vm.selectVideoStream(key)
                    }
                }
            },
        ) { shape ->
            DmCallTileContent(
                tile = tile,
                activeStreamKey = activeStreamKey,
                tiles = tiles,
                animateFrames = animateFrames,
                isMe = isSlotSelf,
            )
        }
    }
}
