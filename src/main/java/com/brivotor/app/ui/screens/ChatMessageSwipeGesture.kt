/*
 * Recognises a rightward swipe-to-reply on a chat message inside a pointer-input scope, writing
 * the damped drag offset and armed flag into caller-owned state so the UI can animate it. A
 * gesture passes through two phases: before dragging, movement is summed and the gesture is
 * dropped on vertical or leftward motion. Once it counts as a rightward drag, events are consumed
 * and the offset follows the finger with damping. On release the reply fires if the swipe was
 * armed or reached the threshold, and both state values are reset.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

import kotlin.math.abs

// Tracks a rightward swipe-to-reply drag, arms the reply threshold once the swipe passes it,
// and fires onSwipeReply on release if it was armed or reached.
internal suspend fun AwaitPointerEventScope.detectSwipeReply(
    leftPageSwipeZone: Float,
    touchSlop: Float,
    swipeReplyMaxPx: Float,
    swipeReplyThresholdPx: Float,
    haptics: HapticFeedback,
    onSwipeReply: () -> Unit,
    swipeThresholdArmed: MutableState<Boolean>,
    rawSwipeX: MutableFloatState,
) {
    // The Initial pass lets this see the touch before child elements, and requireUnconsumed =
    // false still catches downs they already consumed.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Touches at or left of this edge zone are ignored entirely.
    if (down.position.x <= leftPageSwipeZone) return
    val pointerId = down.id
    var totalX = 0f
    var totalY = 0f
    var dragging = false
    while (true) {
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == pointerId }
        // The loop ends when the tracked pointer lifts or disappears from the event.
        if (change == null || !change.pressed) break
        val delta = change.position - change.previousPosition
        if (!dragging) {
            totalX += delta.x
            totalY += delta.y
            val absX = abs(totalX)
            val absY = abs(totalY)
            // Returning without consuming leaves the gesture to other handlers, such as the list
            // scroll.
            if (absY > touchSlop && absY >= absX) return // scrolling vertically
            if (totalX < -touchSlop && absX > absY) return // leftward swipe
            // The 1.15 ratio requires clearly horizontal motion; with totalX 30 and touchSlop 10,
            // started is 20 and the offset begins at 15.6.
            if (totalX > touchSlop && totalX > absY * 1.15f) {
                dragging = true
                swipeThresholdArmed.value = false
                change.consume()
                val started = (totalX - touchSlop).coerceAtLeast(0f)
                rawSwipeX.floatValue = (started * 0.78f).coerceIn(0f, swipeReplyMaxPx)
            }
        } else {
            change.consume()
            // Past the threshold the gain drops to 0.35, so the bubble resists further pulling.
            val gain = if (rawSwipeX.floatValue > swipeReplyThresholdPx) 0.35f else 0.78f
            rawSwipeX.floatValue = (rawSwipeX.floatValue + delta.x * gain).coerceIn(0f, swipeReplyMaxPx)
            if (!swipeThresholdArmed.value && rawSwipeX.floatValue >= swipeReplyThresholdPx) {
                swipeThresholdArmed.value = true
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            } else if (swipeThresholdArmed.value && rawSwipeX.floatValue < swipeReplyThresholdPx * 0.8f) {
                swipeThresholdArmed.value = false
            }
        }
    }
    if (dragging) {
        if (swipeThresholdArmed.value || rawSwipeX.floatValue >= swipeReplyThresholdPx) {
            onSwipeReply()
        }
        // The reset runs only for real drags, so an abandoned pre-drag gesture leaves the state
        // untouched.
        rawSwipeX.floatValue = 0f
        swipeThresholdArmed.value = false
    }
}
