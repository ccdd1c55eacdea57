/*
 * Shows the microphone state of the voice session as a small icon, driven only by the isVoiceMuted
 * flag of the shared UI state.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState

@Composable
internal fun MicToggleIcon(state: AppUiState) {
    // When muted, the crossed-out mic is drawn in BrivotorColors.dnd; otherwise the plain mic is
    // drawn in white, always at 18 dp.
    Icon(
        if (state.isVoiceMuted) Icons.Default.MicOff else Icons.Default.Mic,
        contentDescription = "Mikrofon",
        modifier = Modifier.size(18.dp),
        tint = if (state.isVoiceMuted) BrivotorColors.dnd else Color.White
    )
}
