/*
 * The head of a profile card being edited: the banner, the avatar with its frame and presence dot
 * overlapping the banner's lower edge, and the custom status in a thought bubble beside the
 * avatar. Tapping the banner or the avatar picks a new picture; each shows a remove button only
 * when the caller passes a remove action.
 */
package com.brivotor.app.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** bannerModel/avatarModel: what Coil loads (a picked Uri or a URL), null for none. */
@Composable
fun BrivotorProfileBannerWithThoughtStatus(
    bannerModel: Any?,
    avatarModel: Any?,
    displayName: String,
    frameUrl: String?,
    selectedStatus: String,
    customStatusEmoji: String,
    customStatusText: String,
    onPickBanner: () -> Unit,
    onRemoveBanner: (() -> Unit)?,
    onPickAvatar: () -> Unit,
    onRemoveAvatar: (() -> Unit)?,
) {
    // The outer box is 160dp tall and the banner 112dp, so the 84dp avatar anchored at the bottom
    // starts 76dp down and overlaps the banner's lower 36dp.
    Box(Modifier.fillMaxWidth().height(160.dp)) {
        // The whole banner is a tap target for picking a picture, not just the camera button.
        Box(
            Modifier
                .fillMaxWidth()
                .height(112.dp)
                .background(BrivotorColors.bgBannerFallback)
                .clickable(onClick = onPickBanner),
        ) {
            // With no banner model, only the bgBannerFallback colour shows.
            if (bannerModel != null) {
                AsyncImage(model = bannerModel, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            Row(Modifier.align(Alignment.TopEnd).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                BannerRoundButton(Icons.Filled.PhotoCamera, "Banner değiştir", onPickBanner)
                // The remove button exists only when a remove action is passed, so the caller
                // decides whether there is a banner to remove.
                if (onRemoveBanner != null) BannerRoundButton(Icons.Filled.Close, "Banner kaldır", onRemoveBanner)
            }
        }
        Box(Modifier.align(Alignment.BottomStart).padding(start = 14.dp)) {
            // Only this inner box picks an avatar; the remove button below is its sibling, drawn
            // later and so on top, so its taps go to the remove action.
            Box(Modifier.clickable(onClick = onPickAvatar)) {
                // The positional arguments are frame, animations on, selectedStatus as the
                // presence dot and bgSurface as its cutout; the 3dp ring in the same colour keeps
                // the avatar apart from the banner it overlaps.
                BrivotorAvatar(
                    avatarModel,
                    displayName,
                    84.dp,
                    frameUrl,
                    true,
                    selectedStatus,
                    BrivotorColors.bgSurface,
                    borderColor = BrivotorColors.bgSurface,
                    borderWidth = 3.dp,
                )
            }
            if (onRemoveAvatar != null) {
                Box(Modifier.align(Alignment.TopEnd)) {
                    BannerRoundButton(Icons.Filled.Close, "Avatar kaldır", onRemoveAvatar)
                }
            }
        }
        // The bubble appears only if the trimmed emoji or text is non-empty; for example " 🙂 " and
        // "" give "🙂", and two blanks give "" and no bubble.
        val thought = formatInlineCustomStatus(customStatusEmoji, customStatusText)
        if (thought.isNotBlank()) {
            // A start of 92dp is 6dp short of the avatar's right edge (14 + 84 = 98dp), and a
            // bottom of 40dp lifts the bubble and its dots beside the avatar's upper half.
            Column(Modifier.align(Alignment.BottomStart).padding(start = 92.dp, bottom = 40.dp)) {
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = BrivotorColors.bgElevated,
                    border = BorderStroke(1.dp, BrivotorColors.borderLight),
                ) {
                    // The text is capped at 200dp wide and two lines and ends in an ellipsis, so a
                    // long status cannot run off the card.
                    Text(
                        thought,
                        modifier = Modifier.widthIn(max = 200.dp).padding(horizontal = 10.dp, vertical = 6.dp),
                        color = BrivotorColors.textPrimary,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The two trailing bubbles lead down to the avatar.
                ThoughtDot(8, Modifier.padding(start = 10.dp, top = 2.dp))
                // The dots shrink from 8dp to 5dp and step inward, so the trail narrows toward the
                // avatar.
                ThoughtDot(5, Modifier.padding(start = 4.dp, top = 1.dp))
            }
        }
    }
}

@Composable
private fun BannerRoundButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    // A 55% black fill with white icons keeps the buttons readable over any banner picture.
    Surface(onClick = onClick, shape = CircleShape, color = Color.Black.copy(alpha = 0.55f), contentColor = Color.White) {
        Icon(icon, contentDescription = description, modifier = Modifier.padding(5.dp).size(14.dp))
    }
}

@Composable
private fun ThoughtDot(sizeDp: Int, modifier: Modifier) {
    // The dot uses bgElevated like the bubble's surface, so the dots and the bubble read as one
    // thought shape.
    Box(
        modifier
            .size(sizeDp.dp)
            .clip(CircleShape)
            .background(BrivotorColors.bgElevated),
    )
}
