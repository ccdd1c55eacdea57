/*
 * Draws the local screen-share toggle icon, which switches between its start and stop images.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brivotor.app.ui.components.BrivotorCustomIcons
import com.brivotor.app.ui.theme.BrivotorColors

@Composable
fun VoiceStageScreenShareIcon(isLocalScreenSharingState: State<Boolean>){
    // The delegated read inside this composable ties recomposition to the sharing state. True
    // shows the stop icon tinted online, and false shows the start icon in the primary text
    // colour.
    val isLocalScreenSharing by isLocalScreenSharingState
    Icon(
        if (isLocalScreenSharing) BrivotorCustomIcons.screenShareStop else BrivotorCustomIcons.screenShareOn,
        contentDescription = "Ekran Paylaş",
        modifier = Modifier.size(20.dp),
        tint = if (isLocalScreenSharing) BrivotorColors.online else BrivotorColors.textPrimary
    )
}
