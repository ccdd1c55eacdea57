/*
 * Draws one entry from a list of FriendItem values as a full-width rounded, bordered card, with a
 * circular avatar box on the left and the user's name above a fixed "Friend" label. The class
 * captures the list, the view model and the animation flag once. Its invoke is then called for
 * each row with the lazy item scope and a row index, so that index must lie within items. Tapping
 * anywhere on the card calls vm.openFriends(), which passes no data about the item.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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

class NotificationsFriendItem(
    private val items: List<FriendItem>,
    private val vm: AppViewModel,
    private val animateFrames: Boolean,
) {
    @Composable
    operator fun invoke(receiver: LazyItemScope, i: Int) {
        with(receiver) {
            // The row is chosen by position alone, so an index past the end of items throws
            // instead of drawing an empty card.
            val item = items[i]
            Surface(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { vm.openFriends() },
                shape = RoundedCornerShape(12.dp),
                color = BrivotorColors.bgSurface,
                border = BorderStroke(1.dp, BrivotorColors.border),
            ) {
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Box(
                        modifier = Modifier.size(34.dp).clip(CircleShape).background(BrivotorColors.bgApp),
                        contentAlignment = Alignment.Center,
                    ) {
                        BrivotorAvatar(
                            name = item.displayName,
                            url = item.avatarUrl,
                            status = item.status,
                            animationsEnabled = animateFrames,
                            size = 30.dp,
                        )
                    }
                    // A weight of 1 lets the text column take all the width left after the 34dp
                    // avatar box and the 10dp gap.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(item.username, color = BrivotorColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text("Friend", color = BrivotorColors.textMuted, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}
