/*
 * Turns a per-item key function into an index-based lookup over a fixed item list.
 */
package com.brivotor.app.ui.screens

// Maps a lazy item index to the key produced by the `key` lambda
// passed to items(key = ...).
class ItemsKeyMapper(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Any?, Any?> {
    /**
     * A non-Number index throws ClassCastException, and an out-of-range index throws from the list
     * lookup.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    fun invoke(index: Int): Any? = key(items[index])
}
