/*
 * Draws one row of a reorderable editor list of categories and channels, picking the row by index
 * from a flat list of row items. The class keeps the shared drag state: the key of the row being
 * dragged and its vertical offset. It hands that state, the order-commit callback, the step size
 * and the rows list on to the category and channel row contents, which handle the gestures. The
 * row whose key matches the dragging key is raised above its neighbours and shifted by the current
 * offset, so only that row visibly moves.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.brivotor.app.model.ChannelCategory
import com.brivotor.app.model.ChannelModel
import com.brivotor.app.ui.theme.BrivotorColors

/**
 * Draws one row of the organizer list, taking it from `items` by its position.
 */
class ChannelAndCategoryItemContent(
    private val items: List<OrgRowItem>,
    private val categories: List<ChannelCategory>,
    private val draggingKeyState: MutableState<String?>,
    private val dragOffsetYState: MutableFloatState,
    private val haptics: HapticFeedback,
    private val onCommitOrder: (List<ChannelCategory>, List<ChannelModel>) -> Unit,
    private val stepPx: Float,
    private val rows: SnapshotStateList<OrgRowItem>,
    private val onEditChannel: (ChannelModel, String) -> Unit,
    private val onDeleteChannel: (ChannelModel) -> Unit,
    private val movePickerChannelState: MutableState<ChannelModel?>,
) {
    /**
     * Called once per lazy-list slot. The index must be a valid position in items, or the lookup
     * throws IndexOutOfBoundsException.
     */
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        val itemKey = item.key
        // This state is read during composition, so every visible row recomposes when a drag
        // starts or ends and can switch its highlight. A null value means no drag is in progress.
        val draggingKey = draggingKeyState.value
        // The comparison uses the stable key rather than the index, so the dragged row stays
        // highlighted while its index changes during reordering.
        val isDragging = draggingKey == itemKey
        // Each item kind gets its own layout. Only category and channel rows take part in
        // dragging.
        when (item) {
            /* The "KATEGORİSİZ KANALLAR" header — an info row only; no handle/dragging. */
            is OrgRowItem.UncategorizedHeader -> {
                // This row is given no drag modifiers, offset or highlight, so it never moves even
                // when isDragging would be true for its key.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, bottom = 2.dp),
                ) {
                    Icon(
                        Icons.Default.FolderOpen,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = BrivotorColors.textMuted,
                    )
                    Text(
                        "KATEGORİSİZ KANALLAR",
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = BrivotorColors.textMuted,
                        letterSpacing = 0.5.sp,
                    )
                }
            }

            /* Category row — draggable. */
            is OrgRowItem.CategoryHeader -> {
                // Only the category itself is passed down. The header content gets the shared drag
                // states and rows, so it can update the offset and the dragging key and later
                // call onCommitOrder.
                val category = item.category
                // The offset is read inside the graphicsLayer block, so a changing drag offset
                // only updates the layer instead of recomposing the row. zIndex 10 keeps the
                // dragged header drawn above the rows it passes over.
                Surface(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 6.dp)
                            .zIndex(if (isDragging) 10f else 0f)
                            .graphicsLayer { translationY = if (isDragging) dragOffsetYState.floatValue else 0f },
                    shape = RoundedCornerShape(10.dp),
                    color = if (isDragging) BrivotorColors.bgActive else BrivotorColors.bgHover,
                    tonalElevation = 0.dp,
                    border =
                        BorderStroke(
                            1.dp,
                            if (isDragging) BrivotorColors.borderActive else BrivotorColors.borderLight,
                        ),
                ) {
                    // The same key is passed down so the content can set draggingKeyState to
                    // it. That makes isDragging true for this row on the next composition.
                    CategoryHeaderContent(
                        key = itemKey,
                        haptics = haptics,
                        onCommitOrder = onCommitOrder,
                        stepPx = stepPx,
                        category = category,
                        draggingKeyState = draggingKeyState,
                        dragOffsetYState = dragOffsetYState,
                        rows = rows,
                    )
                }
            }

            /* Channel row — draggable. */
            is OrgRowItem.ChannelRow -> {
                // The category name is found with a linear search over categories for each channel
                // row. A categoryId that matches no category gets the fallback label, the same as
                // an uncategorized one.
                val channel = item.channel
                // Stage channels are treated as voice channels. Any other type string counts as
                // non-voice.
                val isVoice = channel.type == "voice" || channel.type == "stage"
                /* Name of the category this channel is assigned to ("Kategorisiz" if none). */
                val categoryName =
                    categories.firstOrNull { it.id == channel.categoryId }?.name ?: "Kategorisiz"
                // A dragged channel gets zIndex 12, which is higher than a dragged category's 10,
                // and a thicker 1.5 dp border so it stands out from its surroundings.
                Surface(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .zIndex(if (isDragging) 12f else 0f)
                            .graphicsLayer { translationY = if (isDragging) dragOffsetYState.floatValue else 0f },
                    shape = RoundedCornerShape(11.dp),
                    color = if (isDragging) BrivotorColors.bgActive else BrivotorColors.bgSurface,
                    tonalElevation = 0.dp,
                    border =
                        BorderStroke(
                            if (isDragging) 1.5.dp else 1.dp,
                            if (isDragging) BrivotorColors.borderActive else BrivotorColors.border,
                        ),
                ) {
                    // The row content also gets the full categories list and the move-picker
                    // state. Moving a channel to another category is started by setting that
                    // shared state from inside the row, instead of by dragging.
                    ChannelRowContent(
                        key = itemKey,
                        haptics = haptics,
                        onCommitOrder = onCommitOrder,
                        stepPx = stepPx,
                        isVoice = isVoice,
                        channel = channel,
                        draggingKeyState = draggingKeyState,
                        dragOffsetYState = dragOffsetYState,
                        rows = rows,
                        categoryName = categoryName,
                        categories = categories,
                        onEditChannel = onEditChannel,
                        onDeleteChannel = onDeleteChannel,
                        movePickerChannelState = movePickerChannelState,
                    )
                }
            }
        }
    }
}
