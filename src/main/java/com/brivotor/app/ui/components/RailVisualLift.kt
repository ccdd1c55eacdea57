/*
 * Draws the lifted look of a dragged rail entry from shared drag state.
 */
package com.brivotor.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class RailVisualLift(
    private val isDragging: Boolean,
    private val dragThresholdPx: Float,
    private val totalDragTravel: MutableFloatState,
    private val dragOffsetY: MutableFloatState,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Below the threshold, or for an entry not being dragged, nothing is set, so the layer
        // keeps its defaults.
        if (isDragging && totalDragTravel.floatValue >= dragThresholdPx) {
            graphicsLayer.translationY = dragOffsetY.floatValue
            graphicsLayer.scaleX = 1.08f
            graphicsLayer.scaleY = 1.08f
        }
    }
}
