/*
 * Draws an 18 dp call-end icon as a parameterless composable slot.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivotor.app.ui.theme.BrivotorColors

/**
 * The tint is BrivotorColors.dnd rather than the text colors the other icons here use. "Aramayı
 * Bitir" is the accessibility description.
 */
internal val EndCallIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.CallEnd, "Aramayı Bitir", modifier = Modifier.size(18.dp),
        tint = BrivotorColors.dnd
    )
}
