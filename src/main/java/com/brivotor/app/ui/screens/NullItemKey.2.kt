/*
 * Supplies a content-type function that ignores its argument and always returns null.
 */
package com.brivotor.app.ui.screens

/** Default content type: null for every item. */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(i: Any?): Any? = null
}
