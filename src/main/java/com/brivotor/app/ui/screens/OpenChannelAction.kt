/*
 * No-argument click handler that opens the captured channel through onOpenChannel.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ChannelModel

internal class OpenChannelAction(
    private val onOpenChannel: (ChannelModel) -> Unit,
    private val ch: ChannelModel,
) : () -> Unit {
    override fun invoke() {
        onOpenChannel(ch)
    }
}
