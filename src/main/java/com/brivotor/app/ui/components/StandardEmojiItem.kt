/*
 * Draws one standard-emoji grid cell per index. It reads the entry and builds a callback that
 * sends the emoji string to onSelectEmoji, then passes both to StandardEmojiGridCell with the
 * composer.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember


public class StandardEmojiItem(
    private val items: List<StandardEmojiDef?>,
    private val onSelectEmoji: Function1<String, Unit>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // A null entry makes this cast throw.
        val se = items[index] as StandardEmojiDef
        // Keyed on onSelectEmoji and se, the same callback instance survives recomposition and is
        // rebuilt only when one of them changes.
        StandardEmojiGridCell(
            se.emoji,
            remember(
                onSelectEmoji,
                se
            ) { StandardEmojiClick(onSelectEmoji, se) }
        )
    }
}
