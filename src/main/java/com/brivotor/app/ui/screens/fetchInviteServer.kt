/*
 * Suspends on the view model's server lookup for an invite code, possibly null.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ServerModel
import com.brivotor.app.viewmodel.AppViewModel

private suspend fun fetchInviteServer(vm: AppViewModel, code: String): ServerModel? =
    vm.fetchInviteServerInfo(code)
