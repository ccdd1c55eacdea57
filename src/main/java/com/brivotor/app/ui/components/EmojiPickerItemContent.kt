/*
 * Draws one custom emoji cell of a lazy grid by casting the item at the index to ServerEmojiItem.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.brivotor.app.model.ServerEmojiItem

/** Grid cell for one custom emoji; the click handler is remembered per item. */
internal class EmojiPickerItemContent(
    private val items: List<Any?>,
    private val forReaction: Boolean,
    private val onSelectEmoji: (String) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Any entry in items that is not a ServerEmojiItem throws here.
        val entry = items[index] as ServerEmojiItem
        // The click object is rebuilt only when forReaction, the entry or the callback changes, so
        // the cell gets the same object on each recomposition.
        val onClick = remember(forReaction, entry, onSelectEmoji) {
            ServerEmojiPickCallback(
                forReaction = forReaction,
                emoji = entry,
                onSelectEmoji = onSelectEmoji,
            )
        }
        CustomEmojiGridCell(emoji = entry, onClick = onClick)
    }
}
