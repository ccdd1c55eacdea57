/*
 * Renders one square, rounded tile of a media gallery grid for a single entry. Video entries show
 * a centred play badge instead of a picture, while other entries load the image at
 * `item.mediaUrl`. Tapping the tile passes that URL to `onOpen`, and a corner button
 * toggles the entry's pinned state through the view model. A gradient strip along the bottom shows
 * the sender's avatar and display name.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivotor.app.R
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.BrivotorShimmerAsyncImage
import com.brivotor.app.ui.theme.BrivotorAvatar
import com.brivotor.app.viewmodel.AppViewModel

@Composable
internal fun GalleryEntryGridItem(
    item: MediaGalleryEntry,
    vm: AppViewModel,
    onOpen: (String) -> Unit
) {
    // One shape object is shared by the tile clip and the image's `rounding`, so both use the same
    // 14dp corners.
    val shape = RoundedCornerShape(14.dp)
    // `clip` comes before `background` and `clickable` so the fill and the touch ripple both stay
    // inside the rounded corners. The click sends `mediaUrl` for every entry, including images.
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(shape)
            .background(BrivotorColors.bgSurface)
            .clickable { onOpen(item.mediaUrl) }
    ) {
        // The tile content depends only on `isVideo`: videos never load their URL here, and
        // other entries always go through the async image.
        if (item.isVideo) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(BrivotorColors.bgHover),
                Alignment.Center
            ) {
                // The play badge is a fixed 44dp circle. The icon's 11dp padding on each side
                // leaves a 22dp glyph in the centre.
                Surface(
                    Modifier.size(44.dp),
                    shape = CircleShape,
                    color = Color(0x99_00_00_00)
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_media_play),
                        contentDescription = "Videoyu aç",
                        tint = Color.White,
                        modifier = Modifier
                            .padding(11.dp)
                            .fillMaxSize()
                    )
                }
            }
        } else {
            // `Crop` scales the image to cover the whole square and trims the overflow. This keeps
            // every tile the same size whatever the source's aspect ratio.
            BrivotorShimmerAsyncImage(
                model = item.mediaUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                shimmerShape = shape
            )
        }
        // Pin toggle in the top-right corner
        Surface(
            Modifier
                .align(Alignment.TopEnd)
                .padding(7.dp)
                .size(26.dp)
                .clip(CircleShape)
                .clickable { vm.togglePinnedGalleryEntry(item) },
            shape = CircleShape,
            color = Color(0x88_00_00_00)
        ) {
            // On the 26dp button, 4dp padding on each side leaves an 18dp icon. The button's own
            // `clickable` handles taps inside it, so a tap there toggles the pin and does not also
            // open the entry.
            Icon(
                painter = painterResource(R.drawable.ic_chat_pin),
                contentDescription = null,
                tint = BrivotorColors.textPrimary,
                modifier = Modifier
                    .padding(4.dp)
                    .fillMaxSize()
            )
        }
        // Children of a `Box` are drawn in order, so this strip is declared last to sit on top of
        // the media. The gradient runs from transparent to dark so the white name stays readable
        // over any image.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        1f to Color(0xDE_0B_0B_0B)
                    )
                )
                .padding(horizontal = 8.dp, vertical = 7.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                BrivotorAvatar(
                    item.msg.avatarUrl,
                    item.msg.displayName,
                    size = 20.dp,
                    frameUrl = item.msg.memberFrameUrl,
                    false
                )
                // `weight(1f)` gives the name all the width left after the 20dp avatar and the 6dp
                // gap. With `maxLines = 1`, a long name is cut off with an ellipsis instead of
                // wrapping.
                Text(
                    item.msg.displayName,
                    color = Color.White,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
