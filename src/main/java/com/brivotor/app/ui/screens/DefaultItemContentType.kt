/*
 * Content-type function that gives every item a null type.
 */
package com.brivotor.app.ui.screens

object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
