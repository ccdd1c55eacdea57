/*
 * Draws an 18 dp download icon in the primary text color as a parameterless composable slot.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivotor.app.ui.theme.BrivotorColors

/**
 * The string "İndir" is the content description that accessibility services read for this icon.
 */
internal val DownloadIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Download, "İndir", modifier = Modifier.size(18.dp),
        tint = BrivotorColors.textPrimary
    )
}
