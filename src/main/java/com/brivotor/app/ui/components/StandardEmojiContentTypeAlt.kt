/*
 * Returns null as the content type for each valid standard-emoji index. The let block discards the
 * entry it reads.
 */
package com.brivotor.app.ui.components

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

public class StandardEmojiContentTypeAlt(
    private val items: List<StandardEmojiDef?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    // No content type; the lookup only checks that the index is in range
    override fun invoke(index: Int): Any? = items[index].let { null }
}
