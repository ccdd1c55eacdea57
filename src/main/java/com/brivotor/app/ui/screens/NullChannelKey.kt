/*
 * Returns null for any channel, so every channel gets the same value.
 */
package com.brivotor.app.ui.screens

internal object NullChannelKey : (com.brivotor.app.model.ChannelModel) -> Any? {
    override fun invoke(p1: com.brivotor.app.model.ChannelModel): Any? = null
}
