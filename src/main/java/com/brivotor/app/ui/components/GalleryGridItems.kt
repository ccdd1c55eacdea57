/*
 * The cells of the device gallery grid: each picture or video of the phone as a square thumbnail
 * that a tap selects (SelectItemAction), with its place in the selection in the corner and a
 * video's length below.
 */
package com.brivotor.app.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.brivotor.app.ui.theme.BrivotorColors

/**
 * Adds one cell per item to the given scope. GalleryGridContent passes in the sheet's own
 * selection list, so the cells read and change the same selection the button counts.
 */
fun galleryGridItems(
    items: List<DeviceGalleryMediaItem>,
    selectedUris: SnapshotStateList<Uri>,
    maxSelection: Int,
    onConfirmSelection: (List<Uri>) -> Unit,
    context: Context,
    scope: LazyGridScope,
) {
    // Keyed by the MediaStore id, so a cell keeps its identity when the list is read again.
    scope.items(items.size, key = { items[it].id }) { i ->
        val item = items[i]
        // The 0-based place in the selection, or -1 when not selected. It is read during
        // composition, and the list is snapshot state, so a change in the selection recomposes the
        // cells and refreshes the flag handed to the click action.
        val place = selectedUris.indexOf(item.uri)
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(6.dp)).background(BrivotorColors.bgSurface)
                .clickable(onClick = SelectItemAction(maxSelection, onConfirmSelection, item, place >= 0, selectedUris)),
        ) {
            // The description counts grid positions from 1, so the third cell, if it holds a
            // video, reads "Video 3".
            AsyncImage(ImageRequest.Builder(context).data(item.uri).crossfade(true).build(), "${if (item.isVideo) "Video" else "Fotoğraf"} ${i + 1}", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // The corner badge appears only when several items can be picked.
            if (maxSelection > 1) {
                Box(
                    Modifier.align(Alignment.TopEnd).padding(5.dp).size(22.dp).clip(CircleShape)
                        .background(if (place >= 0) BrivotorColors.accentWhite else Color(0x66000000)).border(1.5.dp, Color.White, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Place 0 shows "1"; an unselected cell shows an empty translucent circle.
                    if (place >= 0) Text("${place + 1}", color = BrivotorColors.bgApp, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
            if (item.isVideo) {
                // Integer division drops the remainder: 125,900 ms gives s = 125 and "2:05", while
                // 3,700,000 ms gives 3700 s and "61:40", so minutes never roll over into hours.
                val s = item.durationMs / 1000
                Text("%d:%02d".format(s / 60, s % 60), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.BottomEnd).padding(5.dp))
            }
        }
    }
}
