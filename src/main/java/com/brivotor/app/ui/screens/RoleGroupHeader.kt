/*
 * Draws the header row for one role group in a lazy member list. The row shows a small marker
 * followed by the group title in extra-bold text. Both marker and title take the role color when
 * one is set.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.parseHexColor

@Composable
internal fun LazyItemScope.RoleGroupHeader(group: RoleMemberGroup) {
    Row(
        Modifier.padding(top = 4.dp, bottom = 2.dp), 
        verticalAlignment = Alignment.CenterVertically, 
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // The icon wins over the color. When both iconUrl and colorHex are set, only the 13dp
        // image is shown. When neither is set, the row holds just the title.
        if (!group.iconUrl.isNullOrBlank()) {
            AsyncImage(
                model = group.iconUrl,
                contentDescription = null,
                modifier = Modifier.size(13.dp)
            )
        } else if (!group.colorHex.isNullOrBlank()) {
            // The 8dp circle is filled with the parsed role color, and the muted text color is
            // passed to parseHexColor as its fallback.
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(parseHexColor(group.colorHex, BrivotorColors.textMuted))
            )
        }
        // The title uses the same color rule as the dot, so the two match. A blank colorHex skips
        // parsing and uses the muted color directly.
        Text(
            group.title, 
            color = if (!group.colorHex.isNullOrBlank()) parseHexColor(group.colorHex, BrivotorColors.textMuted) else BrivotorColors.textMuted, 
            fontSize = 10.5.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}
