/*
 * Shows the headset (deafen) state of the voice session as a small icon, driven only by the
 * isVoiceDeafened flag of the shared UI state.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.HeadsetOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState

@Composable
internal fun DeafenToggleIcon(state: AppUiState) {
    // When deafened, the crossed-out headset is drawn in BrivotorColors.dnd; otherwise the plain
    // headset is drawn in white, at the same 18 dp as the mic icon.
    Icon(
        if (state.isVoiceDeafened) Icons.Default.HeadsetOff else Icons.Default.Headset,
        contentDescription = "Kulaklık",
        modifier = Modifier.size(18.dp),
        tint = if (state.isVoiceDeafened) BrivotorColors.dnd else Color.White
    )
}
