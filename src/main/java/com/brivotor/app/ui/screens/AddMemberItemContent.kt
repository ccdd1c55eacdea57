/*
 * Draws one row of a lazy friend-picking list: the friend at index is looked up, marked selected
 * when its id is in the shared selectedAddIds list, and shown in a rounded Surface whose color and
 * border follow that state. Clicks go to an AddMemberClickAction, and AddMemberItemBody draws the
 * content.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.brivotor.app.model.FriendItem
import com.brivotor.app.ui.theme.BrivotorColors

class AddMemberItemContent(
    private val items: List<FriendItem>,
    private val selectedAddIds: SnapshotStateList<Int>,
    private val animateFrames: Boolean
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Reading the snapshot list here subscribes this row to it, so adding or removing the id
        // recomposes the row.
        val isSelected = selectedAddIds.contains(item.id)
        val surfaceColor = if (isSelected) BrivotorColors.bgActive else BrivotorColors.bgSurface
        val shape: Shape = RoundedCornerShape(12.dp)
        val borderWidth = 1.dp
        val borderColor = if (isSelected) BrivotorColors.borderActive else BrivotorColors.border
        val border = BorderStroke(borderWidth, borderColor)
        val tonalElevation = 0.dp
        val modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
        // Rebuilt only when the selection flag or item changes, so the click always sees the
        // current state.
        val onClick = remember(isSelected, item) {
            AddMemberClickAction(isSelected, selectedAddIds, item)
        }
        Surface(
            modifier = modifier.clickable(onClick = onClick),
            shape = shape,
            color = surfaceColor,
            tonalElevation = tonalElevation,
            border = border
        ) {
            AddMemberItemBody(isSelected, item, animateFrames)
        }
    }
}
