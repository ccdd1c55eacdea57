/*
 * Long-press callback that fires a long-press haptic, then stores the bound message in shared
 * state as the action sheet's message, replacing any previous one.
 */
package com.brivotor.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.brivotor.app.model.ChatMessage

private class MessageLongPressHandler(
    private val haptics: HapticFeedback,
    private val msg: ChatMessage,
    private val actionSheetMessage: MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        actionSheetMessage.value = msg
    }
}
