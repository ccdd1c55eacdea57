/*
 * Finishes a drag by clearing the dragging key and offset, then handing the current rows to
 * commitCurrentRows with onCommitOrder. The order reached by the swaps made during the drag is
 * therefore reported once, at release, rather than on every swap.
 */
package com.brivotor.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.brivotor.app.model.ChannelCategory
import com.brivotor.app.model.ChannelModel

internal class DragEndHandler(
    val draggingKey: MutableState<String?>,
    val dragOffsetY: MutableFloatState,
    val rows: SnapshotStateList<OrgRowItem>,
    val onCommitOrder: (List<ChannelCategory>, List<ChannelModel>) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        writeDraggingKey(state = draggingKey, value = null)
        writeDragOffsetY(state = dragOffsetY, value = 0.0f)
        commitCurrentRows(rows = rows, onCommitOrder = onCommitOrder)
    }
}
