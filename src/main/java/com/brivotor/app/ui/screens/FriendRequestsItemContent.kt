/*
 * Renders one row of a friend-request list inside a lazy list: the caller builds the class with
 * the request list, the view model and an animation flag, then invokes it with an item scope and
 * an index. The row picks its surface from the request's member theme, shows the avatar and names,
 * and branches on requestDirection. Inbound requests get an accept button wired to vm.acceptFriend
 * with the request's username, while any other direction shows a pending label instead.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.model.FriendItem
import com.brivotor.app.ui.theme.BrivotorAvatar
import com.brivotor.app.ui.theme.BrivotorButton
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.MemberThemeRowSurface
import com.brivotor.app.viewmodel.AppViewModel

internal class FriendRequestsItemContent(
    private val items: List<FriendItem>,
    private val vm: AppViewModel,
    private val animateFrames: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items; an out-of-range index throws, so the caller's item
        // count has to match items.size.
        val req = items[i]
        // A row has a theme when memberThemeUrl has any non-whitespace text, so null, empty and
        // blank all mean none; the flag turns off the touch glow over a theme picture.
        val hasTheme = !req.memberThemeUrl.isNullOrBlank()
        MemberThemeRowSurface(
            themeUrl = req.memberThemeUrl,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            enableTouchGlow = !hasTheme,
            // The row itself takes no tap: only the Kabul button accepts, so a stray tap accepts
            // nothing, and a sent request never calls accept.
            onClick = null,
        ) {
            Row(
                modifier = Modifier
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Only the exact string "outbound" marks a request as sent by this user; any other
                // value, e.g. "inbound", "" or null, is treated as incoming.
                val inbound = req.requestDirection != "outbound"
                BrivotorAvatar(
                    url = req.avatarUrl,
                    name = req.displayName,
                    animationsEnabled = animateFrames,
                    size = 38.dp,
                    borderColor = BrivotorColors.dnd.copy(alpha = 0.45f),
                )
                // weight(1f) gives the text column whatever width remains after the 38-size avatar
                // and the trailing control, with 10.dp gaps between them.
                Column(modifier = Modifier.weight(1f)) {
                    Text(req.displayName, color = BrivotorColors.textPrimary, fontWeight = FontWeight.Bold)
                    Text("@${req.username}", color = BrivotorColors.textMuted, fontSize = 11.sp)
                    Text(
                        if (inbound) "Size ekstra bir yaşam kaydı gönderdi. Kabul et ve birlikte oyna." 
                        else "İsteğin iletildi. Karşı taraf onayladığında otomatik açılacak.",
                        color = BrivotorColors.textMuted,
                        fontSize = 10.sp,
                    )
                }
                if (inbound) {
                    BrivotorButton(
                        text = "Kabul",
                        onClick = { vm.acceptFriend(req.username) },
                        height = 38.dp,
                    )
                } else {
                    Text("Beklemede", color = BrivotorColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
