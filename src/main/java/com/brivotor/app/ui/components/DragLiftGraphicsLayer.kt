/*
 * Lifts the row being dragged: while isDragging is true, the layer is shifted down by the current
 * drag offset and scaled 2% larger.
 */
package com.brivotor.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

/** Layer of the dragged row: a slight lift and translationY. */
internal class DragLiftGraphicsLayer(
    val isDragging: Boolean,
    val dragOffsetY: MutableFloatState,
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(
        layer: GraphicsLayerScope
    ) {
        if (isDragging) {
            // The offset is read inside the layer block each time its properties are computed.
            val offs = readDragOffsetY(state = dragOffsetY)
            layer.translationY = offs
            layer.scaleX = 1.02f
            layer.scaleY = 1.02f
        }
    }
}
