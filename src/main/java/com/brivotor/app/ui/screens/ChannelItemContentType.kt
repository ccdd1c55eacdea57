/*
 * Applies a channel content-type function to items[index]; a null result passes through unchanged.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ChannelModel

internal class ChannelItemContentType(
    private val contentType: (ChannelModel) -> Any?,
    private val items: List<ChannelModel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
