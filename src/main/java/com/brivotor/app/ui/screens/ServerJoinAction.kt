/*
 * Builds a click handler for a server card. For members it selects the server and switches to the
 * SERVERS tab; for anyone else it calls vm.joinServer.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ServerModel
import com.brivotor.app.viewmodel.AppViewModel
import com.brivotor.app.viewmodel.MainTab

internal fun ServerJoinAction(
    alreadyMember: Boolean,
    vm: AppViewModel,
    srv: ServerModel,
): () -> Unit = {
    if (alreadyMember) {
        vm.selectServer(srv.id)
        vm.setTab(MainTab.SERVERS)
    } else {
        vm.joinServer(srv)
    }
}
