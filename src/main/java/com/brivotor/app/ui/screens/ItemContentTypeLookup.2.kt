/*
 * Index-based adapter that reads items[index] and returns the contentType result for it, which may
 * be null.
 */
package com.brivotor.app.ui.screens

private class ItemContentTypeLookup(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
