/*
 * Draws one incoming friend request as a row: the avatar, then the display name over the
 * @username, then two square buttons for accept and reject. Each button sends the request's
 * requestId to AppViewModel.friendAction. The row keeps no state of its own, so each tap goes
 * straight to the view model.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivotor.app.model.FriendItem
import com.brivotor.app.ui.theme.BrivotorAvatar
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.viewmodel.AppViewModel

/**
 * Because this is an extension on BoxScope, it can only be called inside a Box; animateFrames is
 * used only for the avatar frame.
 */
@Composable
internal fun BoxScope.FriendRequestRowContent(req: FriendItem, animateFrames: Boolean, vm: AppViewModel) {
    Row(
        Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar is 42.dp; the member frame from memberFrameUrl plays only when animateFrames
        // is true.
        BrivotorAvatar(req.avatarUrl, req.displayName, 42.dp, req.memberFrameUrl, animationsEnabled = animateFrames)
        // weight(1f) gives the text column all the width left after the avatar, the two 36.dp
        // buttons and the 10.dp gaps, which pushes the buttons to the right edge.
        Column(Modifier.weight(1f)) {
            Text(req.displayName, color = BrivotorColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("@${req.username}", color = BrivotorColors.textSecondary, fontSize = 12.sp)
        }
        // clip comes before clickable, so the tap area and ripple follow the 9.dp rounded corners.
        // Accept passes "accept_request" and only the requestId.
        androidx.compose.material3.Surface(
            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(9.dp)).clickable { vm.friendAction("accept_request", requestId = req.requestId) },
            shape = RoundedCornerShape(9.dp),
            color = BrivotorColors.bgApp,
            border = BorderStroke(1.dp, BrivotorColors.borderLight),
        ) {
            // The Box fills the 36.dp surface so the icon sits in its centre.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                UserCheckIcon()
            }
        }
        // This mirrors the accept button; only the action string "reject_request" and the border
        // colour differ.
        androidx.compose.material3.Surface(
            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(9.dp)).clickable { vm.friendAction("reject_request", requestId = req.requestId) },
            shape = RoundedCornerShape(9.dp),
            color = BrivotorColors.bgApp,
            border = BorderStroke(1.dp, BrivotorColors.border),
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                UserXIcon()
            }
        }
    }
}

/** The accept mark of a request row. */
@Composable
internal fun UserCheckIcon() {
    Icon(Icons.Filled.HowToReg, "Kabul Et", Modifier.size(18.dp), tint = BrivotorColors.online)
}

/** The reject mark of a request row. */
@Composable
internal fun UserXIcon() {
    Icon(Icons.Filled.PersonRemove, "Reddet", Modifier.size(18.dp), tint = BrivotorColors.dnd)
}
