/*
 * Renders the screen-share toggle at 20 dp; unlike CameraIcon it shows the action on offer, a stop
 * glyph while sharing and a share glyph when idle.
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
internal fun ScreenShareIcon(
    isLocalScreenSharing: State<Boolean>
) {
    // The online tint still marks an active share behind the stop glyph.
    Icon(
        if (isLocalScreenSharing.value) BrivotorCustomIcons.screenShareStop else BrivotorCustomIcons.screenShareOn,
        contentDescription = "Ekran Paylaş",
        modifier = Modifier.size(20.dp),
        tint = if (isLocalScreenSharing.value) BrivotorColors.online else Color.White
    )
}
