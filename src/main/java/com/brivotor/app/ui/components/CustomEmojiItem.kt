/*
 * Draws one custom server-emoji cell per grid index. It passes the entry and a remembered
 * ServerEmojiPickCallback to CustomEmojiGridCell with the composer.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.brivotor.app.model.ServerEmojiItem


public class CustomEmojiItem(
    private val items: List<ServerEmojiItem?>,
    private val forReaction: Boolean,
    private val onSelectEmoji: Function1<String, Unit>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Entries at rendered indices must be non-null, because a null makes this cast throw.
        val em = items[index] as ServerEmojiItem
        // The callback is rebuilt only when forReaction, the item or onSelectEmoji changes;
        // otherwise recomposition reuses the same instance.
        CustomEmojiGridCell(
            em,
            remember(
                forReaction,
                em,
                onSelectEmoji
            ) { ServerEmojiPickCallback(forReaction, em, onSelectEmoji) }
        )
    }
}
