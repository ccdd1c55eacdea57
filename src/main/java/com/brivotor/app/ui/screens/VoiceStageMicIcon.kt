/*
 * Draws the microphone icon from AppUiState and reads only isVoiceMuted.
 */
package com.brivotor.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState

@Composable
fun VoiceStageMicIcon(state: AppUiState){
    // When muted, it shows MicOff tinted with the dnd colour; otherwise it shows Mic in the
    // primary text colour. No size modifier is given, so the Icon keeps its default size.
    Icon(
        imageVector = if (state.isVoiceMuted) Icons.Default.MicOff else Icons.Default.Mic,
        contentDescription = "Mikrofon",
        tint = if (state.isVoiceMuted) BrivotorColors.dnd else BrivotorColors.textPrimary
    )
}
