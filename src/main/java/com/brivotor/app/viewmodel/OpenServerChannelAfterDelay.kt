/*
 * Waits 350 ms, then opens the event's channel if it is in the current state's channel list;
 * otherwise it does nothing.
 */
package com.brivotor.app.viewmodel

import com.brivotor.app.notifications.BrivotorAppVisibility
import kotlinx.coroutines.delay

suspend fun AppViewModel.openServerChannelAfterDelay(
        event: BrivotorAppVisibility.ActionEvent.OpenServerChannel
    ) {
        delay(350)
        _state.value.channels
            .firstOrNull { it.id == event.channelId }
            ?.let { openChannel(it) }
    }
