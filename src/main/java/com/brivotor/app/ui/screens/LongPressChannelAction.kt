/*
 * No-argument long-press handler that passes the captured channel to onLongPressChannel.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ChannelModel

internal class LongPressChannelAction(
    private val onLongPressChannel: (ChannelModel) -> Unit,
    private val ch: ChannelModel,
) : () -> Unit {
    override fun invoke() {
        onLongPressChannel(ch)
    }
}
