/*
 * Returns null for any channel, so every channel gets the same value.
 */
package com.brivotor.app.ui.screens

internal object NullChannelContentType : (com.brivotor.app.model.ChannelModel) -> Any? {
    override fun invoke(channel: com.brivotor.app.model.ChannelModel): Any? = null
}
