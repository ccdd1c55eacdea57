/*
 * Turns a list index into a content type by passing items[i] to the contentType function; the
 * result may be null.
 */
package com.brivotor.app.ui.screens

import kotlin.jvm.internal.Lambda

class ContentTypeAccessor(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return contentType.invoke(
                items[i]
            )
    }

}
