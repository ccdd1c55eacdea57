/*
 * Draws one standard-emoji grid cell per index like StandardEmojiItem. Here the cell's remembered
 * callback is a StandardEmojiSelectCallback built from onSelectEmoji and the entry.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Lambda

public class StandardEmojiItemAlt(
    private val items: List<StandardEmojiDef?>,
    private val onSelectEmoji: Function1<String, Unit>,
) : Lambda<Unit>(4), Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        // A null entry makes this cast throw.
        val se = items[index] as StandardEmojiDef
        // The callback is recreated only when onSelectEmoji or se changes.
        StandardEmojiGridCell(
            se.emoji,
            remember(
                onSelectEmoji,
                se
            ) { StandardEmojiSelectCallback(onSelectEmoji, se) },
            composer,
            0
        )
    }
}
