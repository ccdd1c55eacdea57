/*
 * A long-press callback that gives haptic feedback and then records the captured conversation in
 * the shared contextMenuDm state.
 */
package com.brivotor.app.ui.screens

internal class LongPressDmItemAction(private val haptics: androidx.compose.ui.hapticfeedback.HapticFeedback, private val dm: com.brivotor.app.model.DmConversation, private val contextMenuDm: androidx.compose.runtime.MutableState<com.brivotor.app.model.DmConversation?>) : Function0<Unit> {
	override fun invoke() {
		haptics.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress)
		// This overwrites whatever conversation was stored before.
		contextMenuDm.value = dm
	}
}
