/*
 * Callback bound to one event: each call asks the view model to toggle interest for that event's
 * id.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ServerEventItem
import com.brivotor.app.viewmodel.AppViewModel

internal class ServerEventInterestToggle(
    private val vm: AppViewModel,
    private val event: ServerEventItem
) : () -> Unit {
    override fun invoke() {
        vm.toggleEventInterest(event.id)
    }
}
