/*
 * Computes standard-emoji grid spans the same way as StandardEmojiSpan: span receives the scope,
 * the index and the entry at that index, which may be null.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda

public class StandardEmojiSpanAlt(
    private val span: Function3<LazyGridItemSpanScope, Int, StandardEmojiDef?, GridItemSpan>,
    private val items: List<StandardEmojiDef?>,
) :
    Lambda<GridItemSpan>(2), Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // For index 0 this calls span(scope, 0, items[0]).
        return span.invoke(scope, index, items[index])
    }
}
