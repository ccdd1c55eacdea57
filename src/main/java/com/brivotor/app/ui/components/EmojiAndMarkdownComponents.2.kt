/*
 * Two private composables draw tappable tiles for an emoji picker grid: one loads a server emoji's
 * image from its URL, the other shows a standard emoji as text. Both share the same rounded,
 * bordered surface on the hover background. Neither sets a width, so the grid decides it. Clicks
 * go straight to the caller's onClick with no emoji argument, so each callback must already be
 * bound to its tile.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brivotor.app.model.ServerEmojiItem
import com.brivotor.app.ui.theme.BrivotorColors

// Grid cell for a custom server emoji; animated emoji get a small badge in the corner.
@Composable
private fun CustomEmojiGridCell(
    emoji: ServerEmojiItem,
    onClick: () -> Unit
) {
    // clip comes before clickable so the press ripple stays inside the 10 dp rounded corners.
    Surface(
        modifier = Modifier
            .height(48.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = BrivotorColors.bgHover,
        tonalElevation = 0.dp,
        border = androidx.compose.foundation.BorderStroke(1.dp, BrivotorColors.border)
    ) {
        // The 4 dp padding leaves 40 dp of the 48 dp height, which fits the 30 dp image and sets
        // the corner where the badge sits.
        Box(
            modifier = Modifier.fillMaxSize().padding(4.dp),
            contentAlignment = Alignment.Center
        ) {
            // The description wraps the name in colons, so "wave" becomes ":wave:". Fit keeps the
            // image's aspect ratio inside the 30 dp box.
            AsyncImage(
                model = emoji.imageUrl,
                contentDescription = ":${emoji.name}:",
                modifier = Modifier.size(30.dp),
                contentScale = ContentScale.Fit
            )
            if (emoji.animated) {
                // The badge is drawn after the image, so it overlays the image's bottom-right
                // corner. The 0.85 alpha lets a little of the image show through.
                Surface(
                    modifier = Modifier.align(Alignment.BottomEnd),
                    shape = RoundedCornerShape(3.dp),
                    color = BrivotorColors.bgApp.copy(alpha = 0.85f),
                    tonalElevation = 0.dp
                ) {
                    Text(
                        text = "GIF",
                        color = BrivotorColors.textPrimary,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier.padding(horizontal = 3.dp, vertical = 1.dp)
                    )
                }
            }
        }
    }
}

// Grid cell for a standard emoji rendered as text.
@Composable
private fun StandardEmojiGridCell(
    emoji: String,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .height(46.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = BrivotorColors.bgHover,
        tonalElevation = 0.dp,
        border = androidx.compose.foundation.BorderStroke(1.dp, BrivotorColors.border)
    ) {
        // Unlike the custom cell, this one has no inner padding, so the text centers in the full
        // 46 dp tile.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The string is drawn exactly as passed, at 21 sp, and nothing limits it to one
            // character.
            Text(text = emoji, fontSize = 21.sp)
        }
    }
}
