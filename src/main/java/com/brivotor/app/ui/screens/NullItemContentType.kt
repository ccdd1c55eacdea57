/*
 * Function that ignores its argument and always returns null.
 */
package com.brivotor.app.ui.screens

object NullItemContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Nothing? = null
}
