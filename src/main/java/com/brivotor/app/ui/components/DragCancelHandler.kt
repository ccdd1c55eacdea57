/*
 * Clears the dragging key and offset when a drag is cancelled. Unlike the end handler it does not
 * call onCommitOrder, and swaps already applied to rows are not undone.
 */
package com.brivotor.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class DragCancelHandler(
    val draggingKey: MutableState<String?>,
    val dragOffsetY: MutableFloatState,
) : Function0<Unit> {
    override fun invoke() {
        writeDraggingKey(state = draggingKey, value = null)
        writeDragOffsetY(state = dragOffsetY, value = 0.0f)
    }
}
