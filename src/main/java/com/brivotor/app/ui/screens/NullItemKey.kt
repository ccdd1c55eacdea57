/*
 * Function that ignores its argument and always returns null.
 */
package com.brivotor.app.ui.screens

object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Nothing? = null
}
