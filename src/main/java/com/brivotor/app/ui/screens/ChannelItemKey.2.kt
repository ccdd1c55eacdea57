/*
 * Adapts a per-channel key function to list indexes by applying it to items[index].
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ChannelModel

private class ChannelItemKey(
    private val key: (ChannelModel) -> Any,
    private val items: List<ChannelModel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
