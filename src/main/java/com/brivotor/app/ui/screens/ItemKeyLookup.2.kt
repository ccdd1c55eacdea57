/*
 * Turns a per-item key function into an index-based one, and an index outside items throws.
 */
package com.brivotor.app.ui.screens

private class ItemKeyLookup(
    private val key: (item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
