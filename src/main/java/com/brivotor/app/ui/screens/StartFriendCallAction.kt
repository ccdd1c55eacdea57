/*
 * Returns a click callback that starts a direct call with a friend, or hands off to the permission
 * launcher while audio recording is not granted.
 */
package com.brivotor.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.core.content.ContextCompat
import com.brivotor.app.model.FriendItem
import com.brivotor.app.viewmodel.AppViewModel

// Without microphone permission the friend is remembered and permission is requested first.
internal fun StartFriendCallAction(
    context: Context,
    vm: AppViewModel,
    pendingCallFriendId: MutableIntState,
    friendCallLauncher: ManagedActivityResultLauncher<String, Boolean>,
    friend: FriendItem,
): () -> Unit = {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        // Kept in caller-owned state so the call target outlives this callback.
        pendingCallFriendId.intValue = friend.id
        friendCallLauncher.launch(Manifest.permission.RECORD_AUDIO)
    } else {
        vm.openFriendsScreen(false)
        // Only reached once the permission is granted, so the call starts at once.
        vm.startDmCallWithUser(friend.id)
    }
}
