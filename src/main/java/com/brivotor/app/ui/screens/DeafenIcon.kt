/*
 * Renders the deafen toggle from AppUiState: a crossed-out headset in the dnd tint when deafened,
 * otherwise a plain white headset.
 */
package com.brivotor.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.HeadsetOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppUiState

@Composable
internal fun DeafenIcon(
    state: AppUiState
) {
    // Both choices hang on isVoiceDeafened alone; the mute state does not affect this icon.
    Icon(
        if (state.isVoiceDeafened) Icons.Filled.HeadsetOff else Icons.Filled.Headset,
        contentDescription = "Kulaklık",
        tint = if (state.isVoiceDeafened) BrivotorColors.dnd else Color.White
    )
}
