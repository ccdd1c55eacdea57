/*
 * Callback bound to one event; each call passes that event's id to the view model's
 * deleteServerEvent.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ServerEventItem
import com.brivotor.app.viewmodel.AppViewModel

internal class ServerEventDelete(
    private val vm: AppViewModel,
    private val event: ServerEventItem
) : () -> Unit {
    override fun invoke() {
        vm.deleteServerEvent(event.id)
    }
}
