/*
 * Scrolls the list to a jumped-to message, waits 2.4 seconds, then clears that message's
 * highlight.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import com.brivotor.app.model.ChatMessage
import kotlinx.coroutines.delay

internal suspend fun jumpToTargetScroll(
    target: ChatMessage,
    listState: LazyListState,
    localIdx: Int,
    offset: Int,
    highlightedMsgId: MutableIntState,
) {
    runCatching {
        listState.animateScrollToItem(localIdx + offset)
    }
    delay(2400L)
    // Clears only if the highlight still belongs to this target, so a newer jump's highlight is
    // kept.
    if (highlightedMsgId.intValue == target.id) highlightedMsgId.intValue = 0
}
