/*
 * Gives scrolling content an elastic, rubber-band stretch when user drags go beyond its ends, and
 * springs it back once a fling ends. onPostScroll grows offsetX/offsetY from drag delta the child
 * left unused, onPreScroll shrinks an existing stretch before the child scrolls, and onPostFling
 * animates both to zero. The two Animatables are supplied by the caller, and every write to them
 * runs in a coroutine launched on scope.
 */
package com.brivotor.app.ui.theme

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.ranges.coerceIn

class ElasticOverscrollConnection(
    private val enableHorizontal: Boolean,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val scope: CoroutineScope,
    private val enableVertical: Boolean,
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val maxStretchPx: Float
) : NestedScrollConnection {

    // Scrolling against an existing stretch first relaxes it back towards zero.
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Only direct drags change the stretch; fling and other deltas pass through unconsumed.
        if (source != NestedScrollSource.UserInput) return Offset.Zero

        var consumedX = 0f
        var consumedY = 0f

        // A negative product means the drag opposes the stretch, and the 0.5 threshold ignores
        // leftover residue near zero.
        if (enableHorizontal && abs(offsetX.value) > 0.5f && available.x * offsetX.value < 0) {
            // With offset 30, a delta of -10 gives target 20 and consumes -10; a delta of -50
            // gives target 0 and consumes -30, leaving -20 for the child.
            val targetX = if (abs(available.x) >= abs(offsetX.value)) {
                0f
            } else {
                offsetX.value + available.x
            }
            consumedX = targetX - offsetX.value
            scope.launch { offsetX.snapTo(targetX) }
        }

        if (enableVertical && abs(offsetY.value) > 0.5f && available.y * offsetY.value < 0) {
            val targetY = if (abs(available.y) >= abs(offsetY.value)) {
                0f
            } else {
                offsetY.value + available.y
            }
            consumedY = targetY - offsetY.value
            scope.launch { offsetY.snapTo(targetY) }
        }

        return Offset(consumedX, consumedY)
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        if (source != NestedScrollSource.UserInput) return Offset.Zero

        var consumedX = 0f
        var consumedY = 0f

        // Leftovers of 0.2 px or less are ignored.
        if (enableHorizontal && abs(available.x) > 0.2f) {
            val currentOffset = offsetX.value
            // With maxStretchPx 100 and offset 50, the ratio is 0.5 and the factor is 0.21, so a
            // delta of 10 adds 2.1. Capping at 0.88 keeps the factor at least 0.0504 until the
            // clamp below.
            val distanceRatio = (abs(currentOffset) / maxStretchPx).coerceIn(0f, 0.88f)
            val resistanceFactor = (1f - distanceRatio) * 0.42f
            val newOffset = currentOffset + available.x * resistanceFactor
            val boundedOffset = newOffset.coerceIn(-maxStretchPx, maxStretchPx)
            // The whole leftover is consumed even though the offset moves only a fraction of it,
            // so parents receive none.
            consumedX = available.x
            scope.launch { offsetX.snapTo(boundedOffset) }
        }

        if (enableVertical && abs(available.y) > 0.2f) {
            val currentOffsetY = offsetY.value
            val distanceRatioY = (abs(currentOffsetY) / maxStretchPx).coerceIn(0f, 0.88f)
            val resistanceFactorY = (1f - distanceRatioY) * 0.42f
            val newOffsetY = currentOffsetY + available.y * resistanceFactorY
            val boundedOffsetY = newOffsetY.coerceIn(-maxStretchPx, maxStretchPx)
            consumedY = available.y
            scope.launch { offsetY.snapTo(boundedOffsetY) }
        }

        return Offset(consumedX, consumedY)
    }

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        if (abs(offsetX.value) > 0.1f) {
            scope.launch {
                // A damping ratio below 1 makes the spring overshoot zero before settling.
                offsetX.animateTo(
                    targetValue = 0f,
                    animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f)
                )
            }
        }
        if (abs(offsetY.value) > 0.1f) {
            scope.launch {
                offsetY.animateTo(
                    targetValue = 0f,
                    animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f)
                )
            }
        }
        // No velocity is consumed, so parents still receive all of it.
        return Velocity.Zero
    }
}
