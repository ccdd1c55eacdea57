/*
 * Gives every valid standard-emoji index a null content type, whatever its entry holds.
 */
package com.brivotor.app.ui.components

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

public class StandardEmojiContentType(
    private val items: List<StandardEmojiDef?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    // No content type; the lookup only checks that the index is in range
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
