/*
 * Installs the per-row drag detector. detectDragGestures calls the start, move, end and cancel
 * handlers built here, which all share the same draggingKey, dragOffsetY and rows. State written
 * at start is therefore what the move and end handlers read.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope
import com.brivotor.app.model.ChannelCategory
import com.brivotor.app.model.ChannelModel

internal suspend fun PointerInputScope.awaitDragGestures(
    haptics: HapticFeedback,
    itemKey: String,
    draggingKey: MutableState<String?>,
    dragOffsetY: MutableFloatState,
    rows: SnapshotStateList<OrgRowItem>,
    onCommitOrder: (List<ChannelCategory>, List<ChannelModel>) -> Unit,
    stepPx: Float,
) {
    // The handlers are created once per call, each capturing the itemKey and stepPx given to this
    // call.
    detectDragGestures(onDragStart = DragStartHandler(haptics, itemKey, draggingKey, dragOffsetY), onDragEnd = DragEndHandler(draggingKey, dragOffsetY, rows, onCommitOrder), onDragCancel = DragCancelHandler(draggingKey, dragOffsetY), onDrag = DragMoveHandler(stepPx, itemKey, haptics, dragOffsetY, rows))
}
