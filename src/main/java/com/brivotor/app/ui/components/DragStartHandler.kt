/*
 * Runs when a drag begins. It gives a long-press haptic, marks this row's key as the one being
 * dragged, and clears any leftover offset so movement is measured from zero. The start position in
 * startOffset is not used.
 */
package com.brivotor.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class DragStartHandler(
    val haptics: HapticFeedback,
    val itemKey: String,
    val draggingKey: MutableState<String?>,
    val dragOffsetY: MutableFloatState,
) : Function1<Offset, Unit> {
    override fun invoke(
        startOffset: Offset
    ) {
        haptics.performHapticFeedback(hapticFeedbackType = HapticFeedbackType.LongPress)
        writeDraggingKey(state = draggingKey, value = itemKey)
        writeDragOffsetY(state = dragOffsetY, value = 0.0f)
    }
}
