/*
 * Lets a key function see both the position and the item, so equal items at different indexes can
 * still get distinct keys.
 */
package com.brivotor.app.ui.screens

/** Maps an index to the key built from the index and the item at that index. */
private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
