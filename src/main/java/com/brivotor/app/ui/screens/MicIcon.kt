/*
 * Renders the microphone toggle from AppUiState, showing mute by both a crossed-out mic and the
 * dnd tint.
 */
package com.brivotor.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState

@Composable
internal fun MicIcon(
    state: AppUiState
) {
    // Icon and tint read the same isVoiceMuted flag, so shape and colour never disagree.
    Icon(
        if (state.isVoiceMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
        contentDescription = "Mikrofon",
        tint = if (state.isVoiceMuted) BrivotorColors.dnd else Color.White
    )
}
