/*
 * Draws one custom server-emoji cell per grid index. It passes the entry and a remembered
 * CustomEmojiClick to CustomEmojiGridCell with the composer.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember

import com.brivotor.app.model.ServerEmojiItem

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Lambda

public class CustomEmojiItem(
    private val items: List<ServerEmojiItem?>,
    private val forReaction: Boolean,
    private val onSelectEmoji: Function1<String, Unit>,
) : Lambda<Unit>(4), Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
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
            ) { CustomEmojiClick(forReaction, em, onSelectEmoji) },
            composer,
            0
        )
    }
}
