/*
 * Computes the grid span for each custom-emoji index. It calls span with the scope, the index and
 * that index's entry and returns the result as is.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.brivotor.app.model.ServerEmojiItem

import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda

public class CustomEmojiSpan(private val span: Function3<LazyGridItemSpanScope, Int, ServerEmojiItem?, GridItemSpan>, private val items: List<ServerEmojiItem?>) :
    Lambda<GridItemSpan>(2), Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    public override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An index past the end of the list throws before span runs.
        return span.invoke(scope, index, items.get(index))
    }
}
