/*
 * Supplies a content-type function for a lazy grid that ignores each item's value.
 */
package com.brivotor.app.ui.screens

class DmCallStageItemType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Every item shares the default (null) content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
