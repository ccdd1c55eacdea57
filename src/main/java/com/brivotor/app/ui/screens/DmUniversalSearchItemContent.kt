/*
 * Draws one square tile of a lazy grid for a media gallery entry. Images load through a shimmer
 * async image, and videos get a dark fill with a round translucent badge in the centre. A tap on
 * the tile runs MediaGalleryOpenAction, and a tap on the small round button in the top-end corner runs
 * DmSearchJumpAction. A gradient strip along the bottom shows the sender's avatar and name. The
 * class keeps the list, the view model and the shared fullscreen-video state, and each grid cell
 * calls invoke with its index.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivotor.app.ui.theme.BrivotorAvatar

/**
 * The constructor values are shared by every tile this instance draws, and fullscreenVideoUrl is
 * read here only to build MediaGalleryOpenAction.
 */
internal class DmUniversalSearchItemContent(
    private val items: List<MediaGalleryEntry>,
    private val vm: com.brivotor.app.viewmodel.AppViewModel,
    private val fullscreenVideoUrl: androidx.compose.runtime.MutableState<String?>
) {

    /**
     * As an operator, invoke lets the instance be called like a grid item lambda, taking (scope,
     * index).
     */
    @androidx.compose.runtime.Composable
    operator fun invoke(
        scope: androidx.compose.foundation.lazy.grid.LazyGridItemScope,
        index: kotlin.Int
    ) {
        // Index must lie in 0 until items.size, or the list lookup throws
        // IndexOutOfBoundsException.
        val item = items[index]
        // The action is keyed on item and vm, so it is rebuilt only when one of them changes.
        // fullscreenVideoUrl is not a key because the class always passes the same state object.
        val onOpen = androidx.compose.runtime.remember(item, vm) {
            MediaGalleryOpenAction(item, vm, fullscreenVideoUrl)
        }
        // aspectRatio(1f) makes the height equal the width. clip comes before background and
        // clickable, so both the fill and the ripple keep the 14dp corners.
        androidx.compose.foundation.layout.Box(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .aspectRatio(ratio = 1f)
                .clip(shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp))
                .background(color = com.brivotor.app.ui.theme.BrivotorColors.bgSurface)
                .clickable(onClick = onOpen),
            contentAlignment = androidx.compose.ui.Alignment.TopStart
        ) {
            // isVideo picks the branch: an image thumbnail for non-video entries, and a
            // placeholder for videos.
            if (!item.isVideo) {
                com.brivotor.app.ui.theme.BrivotorShimmerAsyncImage(
                    model = item.mediaUrl,
                    contentDescription = null,
                    modifier = androidx.compose.ui.Modifier.fillMaxSize(),
                    contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                    shimmerShape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp)
                )
            } else {
                androidx.compose.foundation.layout.Box(
                    modifier = androidx.compose.ui.Modifier
                        .fillMaxSize()
                        .background(color = com.brivotor.app.ui.theme.BrivotorColors.bgHover),
                    contentAlignment = androidx.compose.ui.Alignment.Center
                ) {
                    // RoundedCornerShape(50) means 50 percent corners, which makes the 44dp
                    // surface a circle. Alpha 0x99 is 153/255, about 60 percent black.
                    androidx.compose.material3.Surface(
                        modifier = androidx.compose.ui.Modifier.size(44.dp),
                        shape = androidx.compose.foundation.shape.RoundedCornerShape(50),
                        color = androidx.compose.ui.graphics.Color(0x99000000)
                    ) {
                        androidx.compose.foundation.layout.Box(
                            contentAlignment = androidx.compose.ui.Alignment.Center
                        ) {
                        }
                    }
                }
            }
            // The shape is created again on every composition, since it is not remembered.
            val jumpShape = androidx.compose.foundation.shape.RoundedCornerShape(50)
            // Like onOpen, this is keyed on vm and item, so each tile's jump action targets its
            // own entry.
            val onJump = androidx.compose.runtime.remember(vm, item) {
                DmSearchJumpAction(vm, item)
            }
            // align places the button at the top-end, padding insets it 7dp, and then size fixes
            // it at 26dp. clip comes before clickable so the touch area and ripple stay circular.
            // Alpha 0x88 is about 53 percent black.
            androidx.compose.material3.Surface(
                modifier = androidx.compose.ui.Modifier
                    .align(alignment = androidx.compose.ui.Alignment.TopEnd)
                    .padding(all = 7.dp)
                    .size(size = 26.dp)
                    .clip(shape = androidx.compose.foundation.shape.RoundedCornerShape(50))
                    .clickable(onClick = onJump),
                shape = jumpShape,
                color = androidx.compose.ui.graphics.Color(0x88000000)
            ) {
                androidx.compose.foundation.layout.Box(
                    contentAlignment = androidx.compose.ui.Alignment.Center
                ) {
                }
            }
            // The gradient runs from transparent at the top to near-opaque dark at the bottom, so
            // the white name stays readable over any thumbnail. Its height is the row height plus
            // 7dp of padding above and below.
            androidx.compose.foundation.layout.Box(
                modifier = androidx.compose.ui.Modifier
                    .align(alignment = androidx.compose.ui.Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(
                        brush = androidx.compose.ui.graphics.Brush.verticalGradient(
                            0f to androidx.compose.ui.graphics.Color.Transparent,
                            1f to androidx.compose.ui.graphics.Color(0xDE0B0B0B)
                        )
                    )
                    .padding(horizontal = 8.dp, vertical = 7.dp),
                contentAlignment = androidx.compose.ui.Alignment.TopStart
            ) {
                androidx.compose.foundation.layout.Row(
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(space = 6.dp),
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                ) {
                    // The trailing positional false compiles only because every named argument
                    // before it sits in its declared position.
                    BrivotorAvatar(
                        url = item.msg.avatarUrl,
                        name = item.msg.displayName,
                        size = 20.dp,
                        frameUrl = item.msg.memberFrameUrl,
                        false
                    )
                    // weight(1f) gives the name the width left after the 20dp avatar and the 6dp
                    // gap, so a long name ellipsizes on one line.
                    androidx.compose.material3.Text(
                        text = item.msg.displayName,
                        color = androidx.compose.ui.graphics.Color.White,
                        fontSize = 11.5.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        modifier = androidx.compose.ui.Modifier.weight(1f)
                    )
                }
            }
        }
    }
}
