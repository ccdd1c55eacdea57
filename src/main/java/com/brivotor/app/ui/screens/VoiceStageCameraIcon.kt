/*
 * Renders the voice-stage camera icon from the app's custom camera vectors, driven only by
 * isLocalCameraOn.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivotor.app.ui.components.BrivotorCustomIcons
import com.brivotor.app.ui.theme.BrivotorColors

@Composable
internal fun VoiceStageCameraIcon(
    isLocalCameraOn: Boolean
) {
    // Fixed at 20dp; when the camera is on, the tint also switches to the online colour, so both
    // glyph and colour mark that state.
    Icon(
        if (isLocalCameraOn) BrivotorCustomIcons.cameraOn else BrivotorCustomIcons.cameraOff,
        "Kamera",
        modifier = Modifier.size(20.dp),
        tint = if (isLocalCameraOn) BrivotorColors.online else BrivotorColors.textPrimary
    )
}
