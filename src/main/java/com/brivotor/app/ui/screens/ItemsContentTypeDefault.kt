/*
 * Singleton function object that ignores its argument and returns null.
 */
package com.brivotor.app.ui.screens

// Default content-type lambda of items(): every item reports a null
// content type.
object ItemsContentTypeDefault : Function1<Any?, Void?> {
    override fun invoke(value: Any?): Void? = null
}
