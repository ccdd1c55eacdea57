/*
 * Turns an index into a key by applying the key function to the item at that index; an index out
 * of range throws.
 */
package com.brivotor.app.ui.screens

import kotlin.jvm.internal.Lambda

class ItemKeyAccessor(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return key.invoke(
                items[i]
            )
    }

}
