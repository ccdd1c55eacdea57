/*
 * Moves a rail entry as the pointer drags it. Each drag event adds to a vertical offset and to the
 * total travel, and nothing else happens until that travel passes the threshold. After that, the
 * handler marks a neighbour as a grouping target when the offset sits partway into the next slot.
 * It swaps the entry with that neighbour once the offset reaches a near-full slot. All of this
 * state lives in shared Compose state objects, so other gesture handlers holding the same objects
 * see every change.
 */
package com.brivotor.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputChange

internal class RailDragMoveListener(
    private val dragThresholdPx: Float,
    private val liveEntries: SnapshotStateList<RailEntry>,
    private val slotPitchPx: Float,
    private val onCommitRailOrder: ((List<String>) -> Unit)?,
    private val onMoveRailEntry: (String, String) -> Unit,
    private val entryKey: String,
    private val haptics: HapticFeedback,
    private val dragOffsetY: MutableFloatState,
    private val totalDragTravel: MutableFloatState,
    private val hoverGroupTargetKey: MutableState<String?>,
    private val didReorderDuringDrag: MutableState<Boolean>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        change.consume()
        dragOffsetY.floatValue += dragAmount.y
        // Travel sums the absolute x and y deltas, so jitter in either direction counts toward the
        // threshold even when the net vertical offset stays near zero.
        totalDragTravel.floatValue += kotlin.math.abs(dragAmount.y) + kotlin.math.abs(dragAmount.x)
        if (totalDragTravel.floatValue < dragThresholdPx) return

        // The position is looked up by key on every event because earlier swaps in this same drag
        // move the entry's index; a key that is no longer present ends processing.
        val fromIndex = liveEntries.indexOfFirst { it.key == entryKey }
        if (fromIndex < 0) return
        val dragged = liveEntries[fromIndex]
        // A partial slot offset points at the neighbour a single server may be grouped with.
        val bandSign = (dragOffsetY.floatValue / slotPitchPx).let {
            when {
                it > 0.34f && it < 0.84f -> 1
                it < -0.34f && it > -0.84f -> -1
                else -> 0
            }
        }
        // Only a single server gets a hover target, and it is cleared when the neighbour index
        // falls outside the list.
        hoverGroupTargetKey.value = if (dragged is RailEntry.SingleServer && bandSign != 0) {
            liveEntries.getOrNull(fromIndex + bandSign)?.key
        } else {
            null
        }
        when {
            // The swap needs 0.86 of a pitch, just past the 0.84 upper edge of the grouping band.
            // So an offset between 0.84 and 0.86 of a pitch neither groups nor swaps.
            dragOffsetY.floatValue >= slotPitchPx * 0.86f && fromIndex < liveEntries.lastIndex -> {
                val targetKey = liveEntries[fromIndex + 1].key
                val item = liveEntries.removeAt(fromIndex)
                liveEntries.add(fromIndex + 1, item)
                hoverGroupTargetKey.value = null
                didReorderDuringDrag.value = true
                // The move is reported on every swap only when there is no commit-order callback.
                if (onCommitRailOrder == null) {
                    onMoveRailEntry(entryKey, targetKey)
                }
                // The offset is rebased onto the new slot so the entry stays under the pointer.
                // With a 100 px pitch, 90 becomes -10.
                dragOffsetY.floatValue -= slotPitchPx
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
            dragOffsetY.floatValue <= -slotPitchPx * 0.86f && fromIndex > 0 -> {
                val targetKey = liveEntries[fromIndex - 1].key
                val item = liveEntries.removeAt(fromIndex)
                liveEntries.add(fromIndex - 1, item)
                hoverGroupTargetKey.value = null
                didReorderDuringDrag.value = true
                if (onCommitRailOrder == null) {
                    onMoveRailEntry(entryKey, targetKey)
                }
                dragOffsetY.floatValue += slotPitchPx
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
        }
    }
}
