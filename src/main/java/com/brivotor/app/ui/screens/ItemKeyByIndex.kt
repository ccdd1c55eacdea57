/*
 * Turns a per-item key function into a per-index one over items.
 */
package com.brivotor.app.ui.screens

class ItemKeyByIndex(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
