/*
 * Maps a grid index to its key by passing that index's item to key.
 */
package com.brivotor.app.ui.screens

class DmCallStageItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
