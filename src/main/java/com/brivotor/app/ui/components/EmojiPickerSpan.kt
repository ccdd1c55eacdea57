/*
 * Wraps a per-item span function so that a lazy grid, which passes only the scope and an index,
 * gets a span worked out from items at that index.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class EmojiPickerSpan(
    private val span: (LazyGridItemSpanScope, index: Int, item: Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, index, items[index])
    }
}
