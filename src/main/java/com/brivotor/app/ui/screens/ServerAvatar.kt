/*
 * The small pieces of a server card: its avatar (icon, else emoji, else initial) and a text badge.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorShimmerAsyncImage

@Composable
internal fun ServerAvatar(name: String, emoji: String?, avatarUrl: String?, size: Dp, corner: Dp) {
    val shape = RoundedCornerShape(corner)
    Box(Modifier.size(size).clip(shape).background(BrivotorColors.bgActive), contentAlignment = Alignment.Center) {
        when {
            !avatarUrl.isNullOrBlank() -> BrivotorShimmerAsyncImage(model = avatarUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), shimmerShape = shape)
            !emoji.isNullOrBlank() -> Text(emoji, fontSize = (size.value * 0.45f).sp)
            else -> Text(name.trim().take(1).uppercase(), color = BrivotorColors.textPrimary, fontSize = (size.value * 0.38f).sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}

@Composable
internal fun ServerBadge(text: String, color: Color = BrivotorColors.textSecondary) {
    Text(
        text,
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}
