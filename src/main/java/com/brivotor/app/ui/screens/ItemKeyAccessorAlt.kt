/*
 * Uses the same index-to-key lookup as ItemKeyAccessor: it reads items[i] and returns whatever the
 * key function gives for it.
 */
package com.brivotor.app.ui.screens

import kotlin.jvm.internal.Lambda

class ItemKeyAccessorAlt(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return key.invoke(
                items[i]
            )
    }

}
