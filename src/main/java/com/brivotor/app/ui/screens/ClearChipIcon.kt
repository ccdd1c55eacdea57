/*
 * Draws a small 16 dp close icon in the secondary text color as a parameterless composable slot.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivotor.app.ui.theme.BrivotorColors

/**
 * Its description "Temizle" is what screen readers announce for this icon.
 */
internal val ClearChipIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close, "Temizle", modifier = Modifier.size(16.dp),
        tint = BrivotorColors.textSecondary
    )
}
