/*
 * Puts every list item into one shared content type by mapping any item, including null, to null.
 */
package com.brivotor.app.ui.screens

/** Default content type for list items: always null. */
private object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
