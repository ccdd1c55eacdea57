/*
 * Draws a 52 dp tappable tile with a centred compass-style explore icon for a lazy list, running
 * the stored callback on tap. Construction fixes the shape and callback, and calling the instance
 * inside a lazy item scope emits the tile.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.brivotor.app.ui.theme.BrivotorColors

class ExploreServerIcon(
    private val iconShape: RoundedCornerShape,
    private val onExploreClick: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(iconShape)
                .background(BrivotorColors.bgSurface)
                .border(1.dp, BrivotorColors.border, iconShape)
                .clickable(onClick = onExploreClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.Explore, "Sunucu Keşfet", modifier = Modifier.size(22.dp), tint = BrivotorColors.textPrimary)
        }
    }
}
