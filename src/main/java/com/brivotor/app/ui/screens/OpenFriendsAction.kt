/*
 * Builds a click handler that closes notifications, then opens friends.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.viewmodel.AppViewModel

internal fun OpenFriendsAction(vm: AppViewModel): () -> Unit = {
    vm.openNotificationsScreen(false)
    vm.openFriendsScreen(true)
}
