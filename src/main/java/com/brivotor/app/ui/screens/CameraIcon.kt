/*
 * Renders the local camera toggle with custom icons: the camera-on glyph in the online colour
 * while the camera runs, otherwise the camera-off glyph in white.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brivotor.app.ui.components.BrivotorCustomIcons
import com.brivotor.app.ui.theme.BrivotorColors

@Composable
internal fun CameraIcon(
    isLocalCameraOn: State<Boolean>
) {
    // Sized to 20 dp rather than Icon's default 24 dp.
    Icon(
        if (isLocalCameraOn.value) BrivotorCustomIcons.cameraOn else BrivotorCustomIcons.cameraOff,
        contentDescription = "Kamera",
        modifier = Modifier.size(20.dp),
        tint = if (isLocalCameraOn.value) BrivotorColors.online else Color.White
    )
}
