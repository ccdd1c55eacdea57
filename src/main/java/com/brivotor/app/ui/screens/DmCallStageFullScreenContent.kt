/*
 * Shows a call's active stream so that it fills its container, with a title bar laid over the top
 * edge. The active stream key decides which video surface is drawn. It also decides whether a LIVE
 * badge appears and whether a camera-switch button is offered. Both State values are read during
 * composition, so a change to either one recomposes this content. The fullscreen button writes
 * true into the shared fullscreenVideoOpen state. That removes the video surface here while the
 * flag stays true.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppViewModel
import com.brivotor.app.voice.LocalScreenShareLiveSurface
import com.brivotor.app.voice.WebRtcVideoSurface

/**
 * Holds only the inputs for one stage view; nothing is mutated here except fullscreenVideoOpen,
 * which the fullscreen button sets.
 */
internal class DmCallStageFullScreenContent(
    private val activeStreamKey: String,
    private val selfScreenStreamKey: String,
    private val vm: AppViewModel,
    private val isLocalScreenSharing: State<Boolean>,
    private val fullscreenVideoOpen: MutableState<Boolean>,
    private val activeLabel: String,
    private val myId: Int,
) {
    /**
     * Declared as operator invoke so callers can run an instance as if it were a composable
     * function call.
     */
    @Composable
    operator fun invoke() {
        Box(modifier = Modifier.fillMaxSize()) {
            // Becomes 1 only when local sharing is on and the key is either the self screen key or
            // the literal "local:screen". For example, with sharing true and key "local:screen" it
            // is 1. With sharing false it is 0 for any key, so the self key falls through to the
            // WebRTC surface.
            val localScreenFlag = if (isLocalScreenSharing.value && (activeStreamKey == selfScreenStreamKey || activeStreamKey == "local:screen")) 1 else 0
            // Keys such as "local:camera" or "7:camera" count as camera streams; every other key
            // is treated as a live share.
            val isCamera = activeStreamKey.endsWith(":camera")
            // The video surface is hidden while the fullscreen viewer is open
            if (!fullscreenVideoOpen.value) {
                // A nonzero flag routes the key to the local share surface, and every other key
                // goes through the WebRTC surface, both handed vm.voiceManager.
                if (localScreenFlag != 0) {
                    LocalScreenShareLiveSurface(vm.voiceManager, activeStreamKey, Modifier.fillMaxSize())
                } else {
                    WebRtcVideoSurface(vm.voiceManager, activeStreamKey, Modifier.fillMaxSize())
                }
            }
            // Declared after the surface inside the Box, so the bar is drawn over the video, and
            // its vertical gradient fades out downward.
            Row(
                modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).background(Brush.verticalGradient(listOf(Color(3422552064L), Color.Transparent))).padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the label group all width the buttons leave free, keeping the
                // buttons at the right edge and letting a long label ellipsize.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Every non-camera stream gets the LIVE badge, including the local screen
                    // share.
                    if (!isCamera) {
                        Surface(shape = RoundedCornerShape(5.dp), color = BrivotorColors.dnd, tonalElevation = 0.dp) {
                            Text(
                                text = "LIVE",
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(horizontal = 5.dp),
                            )
                        }
                    }
                    // One line with ellipsis, so a long label never wraps the bar taller.
                    Text(
                        text = activeLabel,
                        color = Color.White,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Camera switching is offered only for the user's own camera stream
                    if (activeStreamKey == "local:camera" || (myId > 0 && activeStreamKey == "${myId}:camera")) {
                        // Matches "local:camera" or "<myId>:camera". The myId > 0 check keeps a
                        // zero or negative id from matching, and with myId 12 only "12:camera"
                        // qualifies. A click calls vm.switchLocalCameraFacing().
                        val buttonColor = Color(3759741209L)
                        val shape = RoundedCornerShape(8.dp)
                        val stroke = BorderStroke(1.dp, Color(4281874488L))
                        // clip comes before clickable so the touch ripple stays inside the rounded
                        // shape.
                        Surface(
                            modifier = Modifier.size(30.dp).clip(RoundedCornerShape(8.dp)).clickable { vm.switchLocalCameraFacing() },
                            shape = shape,
                            color = buttonColor,
                            tonalElevation = 0.dp,
                            border = stroke,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Cameraswitch,
                                contentDescription = null,
                                tint = Color.White,
                                modifier = Modifier.padding(6.dp),
                            )
                        }
                    }
                    // The fullscreen button is always shown. Setting the flag true makes the next
                    // recomposition skip the video surface at the top of this Box.
                    val buttonColor = Color(3759741209L)
                    val shape = RoundedCornerShape(8.dp)
                    val stroke = BorderStroke(1.dp, Color(4281874488L))
                    Surface(
                        modifier = Modifier.size(30.dp).clip(RoundedCornerShape(8.dp)).clickable { fullscreenVideoOpen.value = true },
                        shape = shape,
                        color = buttonColor,
                        tonalElevation = 0.dp,
                        border = stroke,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Fullscreen,
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier.padding(6.dp),
                        )
                    }
                }
            }
        }
    }
}
