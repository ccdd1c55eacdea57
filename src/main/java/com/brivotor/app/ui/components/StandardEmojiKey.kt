/*
 * Gives the grid a key for each index by passing the index and the entry at it, which may be null,
 * to key.
 */
package com.brivotor.app.ui.components

import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

public class StandardEmojiKey(
    private val key: Function2<Int, StandardEmojiDef?, Any>,
    private val items: List<StandardEmojiDef?>,
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
