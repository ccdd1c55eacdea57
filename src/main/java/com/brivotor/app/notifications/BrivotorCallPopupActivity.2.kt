/*
 * Draws one compact call-control button for the call popup: a rounded, bordered surface with an
 * icon above a one-line label. Two flags pick the colors. Hang-up and highlighted both use the dnd
 * theme color for the border and icon, but only hang-up also gives the label that color. The whole
 * surface is clickable and passes taps to the caller's callback.
 */
package com.brivotor.app.notifications

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivotor.app.ui.theme.BrivotorColors

@Composable
private fun PopupCallActionPill(
    icon: ImageVector,
    label: String,
    highlighted: Boolean,
    isHangup: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // isHangup is tested first, so when both flags are true the fill alpha is .18 rather than .16;
    // a pill with neither flag gets a fixed dark gray fill.
    val containerColor = when {
        isHangup -> BrivotorColors.dnd.copy(alpha = .18f)
        highlighted -> BrivotorColors.dnd.copy(alpha = .16f)
        else -> Color(0xFF222222)
    }
    val stroke = when {
        isHangup || highlighted -> BrivotorColors.dnd.copy(alpha = .48f)
        else -> BrivotorColors.borderLight
    }
    val iconTint = if (isHangup || highlighted) BrivotorColors.dnd else Color.White

    // The clip uses the same 12.dp shape as the Surface and comes before clickable, so the touch
    // ripple stays inside the rounded corners.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = containerColor,
        tonalElevation = 0.dp,
        border = BorderStroke(1.dp, stroke),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(19.dp),
                tint = iconTint,
            )
            // The label also serves as the icon's content description; one line with an ellipsis
            // keeps a long label from making the pill taller.
            Text(
                text = label,
                color = if (isHangup) BrivotorColors.dnd else Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
