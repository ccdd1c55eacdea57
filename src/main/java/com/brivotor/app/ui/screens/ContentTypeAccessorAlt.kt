/*
 * Behaves like ContentTypeAccessor: it returns contentType applied to the item at the given index,
 * which must be in range.
 */
package com.brivotor.app.ui.screens

import kotlin.jvm.internal.Lambda

class ContentTypeAccessorAlt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return contentType.invoke(
                items[i]
            )
    }

}
