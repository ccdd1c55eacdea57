/*
 * Small marks drawn beside names and amounts: the Loca hexagon and tag badge, the group owner's
 * crown and the Pricoin coin with its invite count pill. The marks are plain shapes in fixed
 * colours, so they look the same in every palette.
 */
package com.brivotor.app.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brivotor.app.model.LocaTag
import kotlin.math.cos
import kotlin.math.sin

/** The Loca mark: a gold hexagon standing on a point. */
@Composable
fun LocaHexIcon(size: Dp) {
    Canvas(Modifier.size(size)) {
        val r = this.size.minDimension / 2f
        val hex = Path()
        for (i in 0 until 6) {
            val angle = Math.toRadians(60.0 * i - 90.0)
            val x = center.x + r * cos(angle).toFloat()
            val y = center.y + r * sin(angle).toFloat()
            if (i == 0) hex.moveTo(x, y) else hex.lineTo(x, y)
        }
        hex.close()
        drawPath(hex, BrivotorColors.gold)
    }
}

/** The group owner's crown: a gold band with three points. */
@Composable
fun BrivotorOwnerCrownIcon(size: Dp) {
    Canvas(Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        val crown = Path().apply {
            moveTo(w * 0.08f, h * 0.82f)
            lineTo(w * 0.08f, h * 0.28f)
            lineTo(w * 0.32f, h * 0.52f)
            lineTo(w * 0.5f, h * 0.16f)
            lineTo(w * 0.68f, h * 0.52f)
            lineTo(w * 0.92f, h * 0.28f)
            lineTo(w * 0.92f, h * 0.82f)
            close()
        }
        drawPath(crown, BrivotorColors.gold)
    }
}

/** The Pricoin coin: a gold disc with a darker rim. */
@Composable
fun PricoinCoinIcon(size: Dp) {
    Canvas(Modifier.size(size)) {
        val r = this.size.minDimension / 2f
        drawCircle(BrivotorColors.gold, r)
        drawCircle(Color(0xFFB7791F), r * 0.72f, style = Stroke(width = r * 0.16f))
    }
}

/** How many people joined through the user's invites, shown as a coin pill. */
@Composable
fun PricoinInviteCountPill(count: Int) {
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = BrivotorColors.bgActive,
        border = BorderStroke(1.dp, BrivotorColors.border),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PricoinCoinIcon(14.dp)
            Text("$count davet", color = BrivotorColors.textPrimary, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** A Loca server's tag beside a name: its icon (the hexagon when it has none) and the tag text. */
@Composable
fun LocaTagBadge(tag: LocaTag, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(6.dp),
        color = BrivotorColors.gold.copy(alpha = 0.14f),
        border = BorderStroke(1.dp, BrivotorColors.gold.copy(alpha = 0.5f)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (tag.iconUrl.isNullOrBlank()) {
                LocaHexIcon(12.dp)
            } else {
                AsyncImage(model = tag.iconUrl, contentDescription = null, modifier = Modifier.size(14.dp), contentScale = ContentScale.Crop)
            }
            Text(tag.tag, color = BrivotorColors.gold, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        }
    }
}
