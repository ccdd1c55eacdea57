/*
 * Lifts the row being dragged: while isDragging is true, the layer is shifted down by the current
 * drag offset and scaled 2% larger.
 */
package com.brivotor.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

/** Шар перетаскиваемой строки: лёгкий подъём и translationY. */
internal class `DragLiftGraphicsLayer`(
    val isDragging: Boolean,
    val dragOffsetY: MutableFloatState,
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(
        p1: GraphicsLayerScope
    ) {
        if (isDragging) {
            // The offset is read inside the layer block each time its properties are computed.
            val offs = readDragOffsetY(state = dragOffsetY)
            p1.translationY = offs
            p1.scaleX = 1.02f
            p1.scaleY = 1.02f
        }
    }
}
