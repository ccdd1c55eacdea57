/*
 * Scrolls to a message id when it is in the loaded list, then highlights that bubble briefly.
 * Otherwise it hands the jump off to onJumpToMessage. The scroll and highlight run in a launched
 * coroutine, so invoke returns immediately.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import com.brivotor.app.model.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class JumpToMessageHandler(
    private val messages: List<ChatMessage>,
    private val hasMoreMessages: Boolean,
    private val onLoadOlderMessages: (() -> Unit)?,
    private val coroutineScope: CoroutineScope,
    private val onJumpToMessage: ((ChatMessage) -> Unit)?,
    private val msg: ChatMessage,
    private val listState: LazyListState,
    private val highlightedMsgId: MutableIntState,
    private val highlightBlinkNonce: MutableIntState
) : (Int) -> Unit {
    override fun invoke(messageId: Int) {
        // Scrolls within the window already loaded; if the target is not
        // loaded, hands off to onJumpToMessage.
        val idx = messages.indexOfFirst { it.id == messageId }
        // indexOfFirst gives -1 when the id is absent; with duplicate ids, the first match wins.
        if (idx >= 0) {
            // With paging there is an extra item at the top before the
            // messages: add 1 to the index.
            val offset = if (hasMoreMessages && onLoadOlderMessages != null) 1 else 0
            coroutineScope.launch {
                // runCatching lets the highlight steps run even if the scroll fails. Example: with
                // paging, index 4 scrolls to item 5.
                runCatching { listState.animateScrollToItem(idx + offset) }
                highlightedMsgId.value = messageId
                // A new nonce on each jump, to restart the target bubble's highlight.
                highlightBlinkNonce.value += 1
                // Removes the highlight after 1100 ms, if it is still this message.
                delay(1100)
                // If a newer jump set a different id during the delay, its highlight is kept; 0
                // means no highlight.
                if (highlightedMsgId.value == messageId) highlightedMsgId.value = 0
            }
        } else {
            // Sends a copy of the bound message with only its id replaced by the target id.
            onJumpToMessage?.invoke(msg.copy(id = messageId))
        }
    }
}
