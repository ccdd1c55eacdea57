/*
 * The surface of a member's row or tile: the member's paid theme picture fills it under a scrim
 * so the row's text stays readable, and a row without a theme is plain. The content gets the shape
 * so it can clip or outline its own parts alike.
 */
package com.brivotor.app.ui.theme

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * themeUrl: the member's theme picture, null or blank for none.
 * selected: fills and outlines the surface as the chosen one.
 * enableTouchGlow: shows the press glow while a click handler is set.
 * onClick/onLongClick: tap and long press; with neither the surface takes no touches.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MemberThemeRowSurface(
    themeUrl: String?,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(12.dp),
    selected: Boolean = false,
    enableTouchGlow: Boolean = true,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    content: @Composable BoxScope.(Shape) -> Unit,
) {
    val touch = if (onClick != null || onLongClick != null) {
        Modifier.combinedClickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = if (enableTouchGlow) ripple() else null,
            onLongClick = onLongClick,
            onClick = { onClick?.invoke() },
        )
    } else {
        Modifier
    }
    Box(
        modifier
            .clip(shape)
            .background(if (selected) BrivotorColors.bgActive else Color.Transparent)
            .then(if (selected) Modifier.border(1.dp, BrivotorColors.borderActive, shape) else Modifier)
            .then(touch),
    ) {
        if (!themeUrl.isNullOrBlank()) {
            AsyncImage(
                model = themeUrl,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
            Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.35f)))
        }
        content(shape)
    }
}
