/*
 * Computes the grid span for each standard-emoji index. It hands the scope, the index and the
 * entry at that index to span and returns span's result unchanged.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda

public class StandardEmojiSpan(private val span: Function3<LazyGridItemSpanScope, Int, StandardEmojiDef?, GridItemSpan>, private val items: List<StandardEmojiDef?>) :
    Lambda<GridItemSpan>(2), Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    public override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // Null entries are passed through as they are.
        return span.invoke(scope, index, items.get(index))
    }
}
