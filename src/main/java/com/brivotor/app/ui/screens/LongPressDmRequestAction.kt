/*
 * A long-press callback that gives haptic feedback and then records the captured request in the
 * shared contextMenuDm state.
 */
package com.brivotor.app.ui.screens

internal class LongPressDmRequestAction(private val haptics: androidx.compose.ui.hapticfeedback.HapticFeedback, private val req: com.brivotor.app.model.DmConversation, private val contextMenuDm: androidx.compose.runtime.MutableState<com.brivotor.app.model.DmConversation?>) : Function0<Unit> {
	override fun invoke() {
		haptics.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress)
		// This runs after the haptic call and replaces any conversation stored there earlier.
		contextMenuDm.value = req
	}
}
