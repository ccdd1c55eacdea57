/*
 * Opens the message a mention points to, switching servers first when it lies in another one.
 */
package com.brivotor.app.viewmodel

import kotlinx.coroutines.delay

internal suspend fun AppViewModel.jumpFromInboxMention(serverId: Int, channelId: Int, messageId: Int) {
        // With no server id, the jump happens without any server switch.
        if (serverId <= 0) {
            jumpToServerMessage(channelId, messageId)
            return
        }
        if (_state.value.activeServerId == serverId) {
            jumpToServerMessage(channelId, messageId)
            return
        }
        selectServer(serverId)
        // Give the newly selected server up to 25 polls of 100 ms to load the target channel
        var waits = 0
        while (_state.value.channels.none { it.id == channelId } && waits < 25) {
            delay(100)
            waits++
        }
        // The jump still runs if the channel has not appeared after about 2.5 seconds.
        jumpToServerMessage(channelId, messageId)
    }
