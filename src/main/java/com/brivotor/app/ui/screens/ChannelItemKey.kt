/*
 * Turns an (index, channel) key function into the index-only key that lazy lists expect.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ChannelModel

fun ChannelItemKey(
    items: List<ChannelModel>,
    key: (Int, ChannelModel) -> Any,
): (Int) -> Any = { index ->
    key(index, items[index])
}

/** Adapts a per-channel key function to list indexes by applying it to items[index]. */
private class ChannelItemKey(
    private val key: (ChannelModel) -> Any,
    private val items: List<ChannelModel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
