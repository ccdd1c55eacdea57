/*
 * Draws a 19 dp fullscreen icon as a parameterless composable slot.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Color.White is fixed rather than taken from BrivotorColors, so this tint does not follow the
 * theme. "Tam Ekran Sahne" is its accessibility description.
 */
internal val FullscreenStageIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Fullscreen, "Tam Ekran Sahne",
        modifier = Modifier.size(19.dp), tint = Color.White
    )
}
