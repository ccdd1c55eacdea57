/*
 * Gives the custom-emoji grid a key for each index by calling key with the index and the entry at
 * it, which may be null.
 */
package com.brivotor.app.ui.components

import com.brivotor.app.model.ServerEmojiItem

import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

public class CustomEmojiKey(
    private val key: Function2<Int, ServerEmojiItem?, Any>,
    private val items: List<ServerEmojiItem?>,
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items.get(index))
}
