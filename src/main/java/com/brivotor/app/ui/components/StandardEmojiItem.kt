/*
 * Draws one standard-emoji grid cell per index. It reads the entry and builds a callback that
 * sends the emoji string to onSelectEmoji, then passes both to StandardEmojiGridCell with the
 * composer.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Lambda

public class StandardEmojiItem(
    private val items: List<StandardEmojiDef?>,
    private val onSelectEmoji: Function1<String, Unit>,
) : Lambda<Unit>(4), Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        // A null entry makes this cast throw.
        val se = items[index] as StandardEmojiDef
        // Keyed on onSelectEmoji and se, the same callback instance survives recomposition and is
        // rebuilt only when one of them changes.
        StandardEmojiGridCell(
            se.emoji,
            remember(
                onSelectEmoji,
                se
            ) { StandardEmojiClick(onSelectEmoji, se) },
            composer,
            0
        )
    }
}
