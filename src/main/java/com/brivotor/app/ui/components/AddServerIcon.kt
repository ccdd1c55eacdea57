/*
 * Draws a 52 dp tappable tile with a centred plus icon for a lazy list, running the callback given
 * at construction on tap. The instance holds the shape and callback and is called like a
 * composable function from a lazy item scope.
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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.brivotor.app.ui.theme.BrivotorColors

class AddServerIcon(
    private val iconShape: RoundedCornerShape,
    private val onAddOrJoinClick: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(iconShape)
                .background(BrivotorColors.bgSurface)
                .border(1.dp, BrivotorColors.border, iconShape)
                .clickable(onClick = onAddOrJoinClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.Add, "Sunucu Ekle", modifier = Modifier.size(23.dp), tint = BrivotorColors.textPrimary)
        }
    }
}
