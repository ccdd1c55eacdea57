/*
 * Adapts the channel organizer's shared drag state into a LazyListScope receiver function, so it
 * can be handed to a lazy list as its content block. When invoked, it passes every stored value
 * plus the scope to dragDropFolderLazyList.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.brivotor.app.model.ChannelCategory
import com.brivotor.app.model.ChannelModel

/**
 * The class holds references to its state objects. rows, draggingKey, dragOffsetY and
 * movePickerChannel are observable state, so writes made through them during a drag reach every
 * other holder of the same objects.
 */
class DragDropFolderListContent(
    val rows: SnapshotStateList<OrgRowItem>,
    val categories: List<ChannelCategory>,
    val draggingKey: MutableState<String?>,
    val dragOffsetY: MutableFloatState,
    val haptics: HapticFeedback,
    val onCommitOrder: (List<ChannelCategory>, List<ChannelModel>) -> Unit,
    val stepPx: Float,
    val onEditChannel: (ChannelModel, String) -> Unit,
    val onDeleteChannel: (ChannelModel) -> Unit,
    val movePickerChannel: MutableState<ChannelModel?>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(
        scope: LazyListScope
    ) {
        dragDropFolderLazyList(
            rows,
            categories,
            draggingKey,
            dragOffsetY,
            haptics,
            onCommitOrder,
            stepPx,
            onEditChannel,
            onDeleteChannel,
            movePickerChannel,
            scope
        )
    }
}
