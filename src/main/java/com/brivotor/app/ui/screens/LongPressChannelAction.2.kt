/*
 * Zero-argument callback that binds one channel and passes it to onLongPressChannel when a long
 * press fires.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ChannelModel

private class LongPressChannelAction(
    private val onLongPressChannel: (ChannelModel) -> Unit,
    private val ch: ChannelModel
) : () -> Unit {
    override fun invoke() {
        onLongPressChannel(ch)
    }
}
