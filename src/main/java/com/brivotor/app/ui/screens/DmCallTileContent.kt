/*
 * Draws one call participant inside a parent box, with an optional row of corner badges pinned
 * top-end and a centered column below it. The column shows the avatar, the name and a status line.
 * Every choice is derived from the DmCallGridTile fields plus activeStreamKey, the tile list and
 * the per-tile isMe and animateFrames flags, so the function keeps no state of its own. Speaking
 * status outranks callStatus for the avatar ring, while the status text is chosen mainly by
 * callStatus.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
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

import com.brivotor.app.ui.theme.BrivotorAvatar
import com.brivotor.app.ui.theme.BrivotorColors

/**
 * The content of a participant's tile on the DM/group call stage: screen/camera badges,
 * avatar, name and call status.
 */
@Composable
internal fun BoxScope.DmCallTileContent(
    tile: DmCallGridTile,
    activeStreamKey: String?,
    tiles: List<DmCallGridTile>,
    animateFrames: Boolean,
    isMe: Boolean,
) {
                    // The full-size Box lets the badge row align to TopEnd independently of the
                    // column, which centers itself in the same space.
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        // The badge row is composed only when at least one of the two flags is
                        // set, so a tile without screen or camera emits nothing in the corner.
                        if (tile.hasScreen || tile.hasCamera) {
                            Row(modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The two badges differ only by color: screen uses dnd, camera
                                // uses bgActive with a 1.dp borderActive outline. When both are
                                // present, screen comes first and they sit 4.dp apart.
                                if (tile.hasScreen) Surface(shape = RoundedCornerShape(5.dp),
                                    color = BrivotorColors.dnd, tonalElevation = 0.dp) {}
                                if (tile.hasCamera) Surface(shape = RoundedCornerShape(5.dp),
                                    color = BrivotorColors.bgActive, tonalElevation = 0.dp,
                                    border = BorderStroke(1.dp, BrivotorColors.borderActive)) {}
                            }
                        }
                        Column(
                            modifier = Modifier.fillMaxSize().padding(10.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The avatar is 64.dp only when no stream is active and the grid has
                            // at most four tiles. For example, five tiles, or three tiles while a
                            // stream key is set, both give 48.dp.
                            val avatarSize = if (activeStreamKey == null && tiles.size <= 4) 64.dp else 48.dp
                            BrivotorAvatar(
                                url = tile.avatarUrl,
                                name = tile.displayName,
                                size = avatarSize,
                                frameUrl = tile.frameUrl,
                                animationsEnabled = animateFrames,
                                borderWidth = if (tile.isSpeaking) 2.5.dp else 1.5.dp,
                                borderColor = when {
                                    // Branch order matters here: a speaking tile gets the online
                                    // ring even if callStatus is "calling" or "declined". Any
                                    // other status, including "connected", falls back to the plain
                                    // border color.
                                    tile.isSpeaking -> BrivotorColors.online
                                    tile.callStatus == "calling" -> BrivotorColors.idle
                                    tile.callStatus == "declined" -> BrivotorColors.dnd
                                    else -> BrivotorColors.border
                                },
                            )
                            Spacer(Modifier.height(7.dp))
                            // The "(Sen)" suffix is part of the single ellipsized line, so a long
                            // display name can push the suffix out of view.
                            Text(
                                text = if (isMe) "${tile.displayName} (Sen)" else tile.displayName,
                                color = Color.White, fontSize = 12.5.sp,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis, maxLines = 1,
                            )
                            Spacer(Modifier.height(3.dp))
                            // Only "connected" and "declined" are matched exactly, and any other
                            // value shows "Aranıyor..." in idle color. Within "connected",
                            // isSpeaking switches only the text between "Konuşuyor" and
                            // "Bağlandı", while the color stays online.
                            val (stText, stColor) = when (tile.callStatus) {
                                "connected" -> Pair(if (tile.isSpeaking) "Konuşuyor" else "Bağlandı", BrivotorColors.online)
                                "declined" -> Pair("Reddetti", BrivotorColors.dnd)
                                else -> Pair("Aranıyor...", BrivotorColors.idle)
                            }
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(5.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(text = stText, color = stColor,
                                    fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
                                // The muted and deafened icons are independent, so both can appear
                                // after the status text. Their null content description marks them
                                // as decorative for accessibility services.
                                if (tile.isMuted) Icon(Icons.Default.MicOff, null,
                                    Modifier.size(13.dp), tint = BrivotorColors.dnd)
                                if (tile.isDeafened) Icon(Icons.Default.HeadsetOff, null,
                                    Modifier.size(13.dp), tint = BrivotorColors.dnd)
                            }
                        }
                    }
}
