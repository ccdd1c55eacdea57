/*
 * The friends screen, drawn over the main shell while state.showFriendsScreen: the add-friend
 * card, the incoming requests (accept or reject; a tap shows the sender), the sent ones (cancel),
 * then the friends, all or only the online ones. A friend's row shows their profile on a tap;
 * its phone calls them (after the microphone permission), its bubble opens the DM.
 */
package com.brivotor.app.ui.screens

import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.material.icons.filled.Call
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.model.FriendItem
import com.brivotor.app.ui.theme.BrivotorAvatar
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.MemberThemeRowSurface
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

/**
 * Keeps three pieces of local state: the add-friend text, the online-only toggle and a pending
 * call id. The lists themselves come from state, and every action goes to vm.
 */
@Composable
internal fun FriendsScreen(state: AppUiState, vm: AppViewModel) {
    // rememberSaveable keeps the typed username and the filter choice across configuration
    // changes. The plain remember holder for the pending call id does not survive them.
    val addUsername = rememberSaveable { mutableStateOf("") }
    val onlineOnly = rememberSaveable { mutableStateOf(false) }
    // Fixed to true here and passed to every avatar in the list, so member frames are always
    // animated on this page.
    val animateFrames = true
    val context = LocalContext.current
    // A call waits here for the microphone permission, and starts once it is granted.
    val pendingCallFriendId = remember { mutableIntStateOf(0) }
    // The permission callback does not receive the friend id, so it reads it from
    // pendingCallFriendId, which StartFriendCallAction is given below along with this launcher.
    val friendCallLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val id = pendingCallFriendId.intValue
        // The id is cleared before acting, so a later result from the same launcher cannot start a
        // call for an old friend.
        pendingCallFriendId.intValue = 0
        // A denied permission, or an id still at 0, does nothing. So a grant with no pending
        // friend starts no call.
        if (granted && id > 0) {
            // This is the same call that onClose makes, issued before the call starts.
            vm.openFriendsScreen(false)
            vm.startDmCallWithUser(id)
        }
    }
    OverlayListPage("Arkadaşlar", onClose = { vm.openFriendsScreen(false) }) {
        item { AddFriendCard(vm, addUsername)(this) }
        if (state.incomingRequests.isNotEmpty()) {
            item { FriendRequestsCountHeader(state) }
            // Keys carry a prefix per section, so ids shared across lists stay distinct; for
            // example, request 7 and friend 7 become "in7" and "f7". A LazyColumn rejects
            // duplicate keys.
            items(state.incomingRequests, key = { "in${it.requestId}" }) { req ->
                Surface(shape = RoundedCornerShape(12.dp), color = BrivotorColors.bgSurface) {
                    // The clickable Box spans the whole row, so a tap anywhere outside the row's
                    // own buttons shows the sender.
                    Box(Modifier.fillMaxWidth().clickable { inspectUserPopoverAction(vm, req) }) {
                        FriendRequestRowContent(req, animateFrames, vm)
                    }
                }
            }
        }
        if (state.outgoingRequests.isNotEmpty()) {
            item { OutgoingRequestsHeader(state) }
            // These rows are built by index because FriendRequestsItemContent takes the whole list
            // and a position. The key reads requestId at that same index.
            items(state.outgoingRequests.size, key = { "out${state.outgoingRequests[it].requestId}" }) { i ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the request content all the width the cancel button leaves,
                    // which keeps the button at the row's end.
                    Box(Modifier.weight(1f)) { FriendRequestsItemContent(state.outgoingRequests, vm, animateFrames)(this@items, i) }
                    IconButton(onClick = CancelFriendRequestAction(state.outgoingRequests[i], vm)) {
                        Icon(Icons.Filled.Close, "İsteği İptal Et", tint = BrivotorColors.textSecondary)
                    }
                }
            }
        }
        item { FriendsSegmentRow(state, onlineOnly) }
        // The list is picked on every recomposition, so toggling onlineOnly swaps it at once. A
        // friend in both lists keeps the key "f<id>".
        val friends = if (onlineOnly.value) state.onlineFriends else state.allFriends
        // Each row gets its own call action, which closes over that friend, the pending-id holder
        // and the launcher above.
        items(friends, key = { "f${it.id}" }) { friend -> FriendRow(friend, animateFrames, vm, StartFriendCallAction(context, vm, pendingCallFriendId, friendCallLauncher, friend)) }
    }
}

/** A full-screen page over the shell: a bar with the back arrow and the title, then a list; back closes it. */
@Composable
internal fun OverlayListPage(title: String, onClose: () -> Unit, content: LazyListScope.() -> Unit) {
    // System back runs the same onClose as the arrow button for as long as this page is composed.
    BackHandler(onBack = onClose)
    // A Surface, so taps on its empty parts do not reach the shell beneath.
    Surface(Modifier.fillMaxSize(), color = BrivotorColors.bgApp) {
        Column(Modifier.statusBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { BackArrowIcon() }
                Text(title, color = BrivotorColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            // The caller's items go straight into the LazyColumn with 14dp padding around them and
            // 8dp between them.
            LazyColumn(contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
        }
    }
}

/** One friend: avatar with presence, names or custom status; a tap shows their profile, the bubble opens the DM. */
@Composable
private fun FriendRow(friend: FriendItem, animateFrames: Boolean, vm: AppViewModel, onCall: () -> Unit) {
    // The clip rounds the themed surface and keeps its click ripple inside the 12dp corners.
    MemberThemeRowSurface(
        themeUrl = friend.memberThemeUrl,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)),
        onClick = InspectFriendAction(vm, friend),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BrivotorAvatar(friend.avatarUrl, friend.displayName, 40.dp, friend.memberFrameUrl, animateFrames, friend.status)
            Column(Modifier.weight(1f)) {
                Text(friend.displayName, color = BrivotorColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // An empty or whitespace-only custom status falls back to the handle; for example,
                // "  " with username "name" shows "@name". maxLines keeps it to one line.
                Text(friend.customStatus.ifBlank { "@${friend.username}" }, color = BrivotorColors.textSecondary, fontSize = 12.sp, maxLines = 1)
            }
            // onCall is built by the caller, because the permission launcher and the pending id
            // live in FriendsScreen.
            IconButton(onClick = onCall) {
                Icon(Icons.Filled.Call, contentDescription = "Sesli Ara", tint = BrivotorColors.textSecondary)
            }
            IconButton(onClick = OpenFriendDmAction(vm, friend)) {
                Icon(Icons.Filled.ChatBubble, contentDescription = "Mesaj Gönder", tint = BrivotorColors.textSecondary)
            }
        }
    }
}
