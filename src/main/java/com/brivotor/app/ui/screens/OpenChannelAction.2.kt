/*
 * Zero-argument callback that binds one channel, so a click handler can later pass it to
 * onOpenChannel.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ChannelModel

private class OpenChannelAction(
    private val onOpenChannel: (ChannelModel) -> Unit,
    private val ch: ChannelModel
) : () -> Unit {
    override fun invoke() {
        onOpenChannel(ch)
    }
}
