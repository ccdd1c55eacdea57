/*
 * Draws one standard-emoji grid cell per index like StandardEmojiItem. Here the cell's remembered
 * callback is a StandardEmojiClick (the select callback) built from onSelectEmoji and the entry.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

public class StandardEmojiItemAlt(
    private val items: List<StandardEmojiDef?>,
    private val onSelectEmoji: Function1<String, Unit>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // A null entry makes this cast throw.
        val se = items[index] as StandardEmojiDef
        // The callback is recreated only when onSelectEmoji or se changes.
        StandardEmojiGridCell(
            se.emoji,
            remember(
                onSelectEmoji,
                se
            ) { StandardEmojiClick(onSelectEmoji, se) }
        )
    }
}
