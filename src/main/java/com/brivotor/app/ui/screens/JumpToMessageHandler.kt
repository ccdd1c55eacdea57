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
        // Rola dentro da janela já carregada; se o alvo não estiver
        // carregado, delega a onJumpToMessage.
        val idx = messages.indexOfFirst { it.id == messageId }
        // indexOfFirst gives -1 when the id is absent; with duplicate ids, the first match wins.
        if (idx >= 0) {
            // Com paginação há um item extra no topo antes das
            // mensagens: soma 1 ao índice.
            val offset = if (hasMoreMessages && onLoadOlderMessages != null) 1 else 0
            coroutineScope.launch {
                // runCatching lets the highlight steps run even if the scroll fails. Example: with
                // paging, index 4 scrolls to item 5.
                runCatching { listState.animateScrollToItem(idx + offset) }
                highlightedMsgId.value = messageId
                // Nonce novo a cada salto para reiniciar o destaque da bolha alvo.
                highlightBlinkNonce.value += 1
                // Remove o destaque após 1100 ms, se ainda for esta mensagem.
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
