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
