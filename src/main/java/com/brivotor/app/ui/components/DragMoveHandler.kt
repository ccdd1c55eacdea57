/*
 * Turns vertical drag movement into row swaps. Each move adds its y delta to dragOffsetY. Once the
 * total passes 1.15 row steps in either direction, it asks swapCategoryBlock to move the dragged
 * key's block one place down or up.
 */
package com.brivotor.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragMoveHandler(
    val stepPx: Float,
    val itemKey: String,
    val haptics: HapticFeedback,
    val dragOffsetY: MutableFloatState,
    val rows: SnapshotStateList<OrgRowItem>,
) : Function2<PointerInputChange, Offset, Unit> {
    override fun invoke(
        change: PointerInputChange,
        dragAmount: Offset,
    ) {
        // Consumes the change so other pointer handlers see it as already handled.
        change.consume()
        val state = dragOffsetY
        val prev = readDragOffsetY(state = state)
        val offs = prev + dragAmount.y
        writeDragOffsetY(state = state, value = offs)
        val motionState = dragOffsetY
        val motion = readDragOffsetY(state = motionState)
        // For example, with stepPx 100 the threshold is 115: an offset of 90 plus a move of 30
        // gives 120, which triggers a downward swap.
        val downStep = stepPx * 1.15f
        if (motion >= downStep) {
            val rowsState = rows
            val keyState = itemKey
            val swapped = swapCategoryBlock(rows = rowsState, draggingKey = keyState, direction = 1)
            // Only a successful swap resets the offset to 0. If no swap happens, the offset keeps
            // growing and the swap is retried on every later move past the threshold.
            if (swapped) {
                writeDragOffsetY(state = dragOffsetY, value = 0.0f)
                haptics.performHapticFeedback(hapticFeedbackType = HapticFeedbackType.TextHandleMove)
            }
        } else {
            val upStep = -stepPx * 1.15f
            if (motion <= upStep) {
                val rowsState = rows
                val keyState = itemKey
                val swapped = swapCategoryBlock(rows = rowsState, draggingKey = keyState, direction = -1)
                if (swapped) {
                    writeDragOffsetY(state = dragOffsetY, value = 0.0f)
                    haptics.performHapticFeedback(hapticFeedbackType = HapticFeedbackType.TextHandleMove)
                }
            }
        }
    }
}
