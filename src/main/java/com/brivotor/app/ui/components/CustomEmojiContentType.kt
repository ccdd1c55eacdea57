/*
 * Gives every valid custom-emoji index a null content type. The entry is read but never inspected.
 */
package com.brivotor.app.ui.components

import com.brivotor.app.model.ServerEmojiItem

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

public class CustomEmojiContentType(
    private val items: List<ServerEmojiItem?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    // No content type; the lookup only checks that the index is in range
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
